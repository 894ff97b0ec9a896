/*
 * Encodes audio or video frames to byte streams and decodes them back. Frame holds a data array,
 * its valid length, two nanosecond timestamps and an audio or video format, and its two factories
 * build it from capture chunks. Default writes each frame as a two-byte big-endian header length,
 * then a UTF-8 JSON header with type, timestamps, size and format, then exactly size data bytes.
 * It reads that layout back, checking for an early end of stream and for bad header fields. Raw
 * writes only the data bytes and cannot read.
 */
package com.obmevan.media_protocol;

import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jodd.io.StreamUtil;
import lombok.Data;

public interface MediaProtocol {
    @Data
    class Frame {

        /**
         * Serialize writes the ordinal, so AUDIO is 0 and VIDEO is 1 on the wire; reordering or
         * inserting constants changes how existing streams decode.
         */
        public enum TYPE {
            AUDIO,
            VIDEO,
        }

        private TYPE _streamType;
        private byte[] _data;
        private long _elapsedTimestampNs;
        private long _sysTimestampNs;
        /**
         * Number of valid bytes at the start of _data; from the factories it is the chunk's length
         * field and may be less than the array length.
         */
        private int _size;
        private AudioFormat _audioFormat;
        /**
         * Only the format matching _streamType is set by the factories and by deserialize; the
         * other stays null.
         */
        private VideoFrame _videoFormat;

        /**
         * The frame shares the chunk's data array, and size is the chunk's length field, so
         * serialize writes only the first size bytes of the array.
         */
        public static Frame fromVideoData(PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata chunk) {
            Frame frame = new Frame();
            frame.setSize(chunk.length);
            frame.setStreamType(TYPE.VIDEO);
            frame.setData(chunk.data);
            frame.setElapsedTimestampNs(chunk.elapsedNs);
            frame.setSysTimestampNs(chunk.sysNs);

            VideoFrame videoFormat = new VideoFrame();
            // Width and height are cast to int, dropping any fractional part, and the colorspace
            // is always recorded as YUV420p.
            videoFormat.setSize((int)chunk.size.getWidth(), (int)chunk.size.getHeight());
            videoFormat.addColorspace("YUV420p");
            frame.setVideoFormat(videoFormat);

            return frame;
        }

        /**
         * Like fromVideoData, this shares the chunk's data array and takes size from its length
         * field; the sample rate is cast to int, so 44100.0 becomes 44100.
         */
        public static Frame fromAudioData(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk) {
            Frame frame = new Frame();
            frame.setSize(chunk.length);
            frame.setStreamType(TYPE.AUDIO);
            frame.setData(chunk.data);
            frame.setElapsedTimestampNs(chunk.elapsedNs);
            frame.setSysTimestampNs(chunk.sysNs);

            AudioFormat audioFormat = new AudioFormat();
            audioFormat.setChannels(chunk.fmt.getChannels());
            audioFormat.setSampleRate((int)chunk.fmt.getSampleRate());
            audioFormat.setSampleSizeInBits(chunk.fmt.getSampleSizeInBits());
            frame.setAudioFormat(audioFormat);

            return frame;
        }
    }

    void serialize(Frame frame, OutputStream out) throws IOException;
    Frame deserialize(InputStream in) throws IOException;

    /**
     * Writer and reader must agree on the order of length prefix, header, then data; a reader that
     * starts anywhere but a frame boundary will take data bytes as a header length.
     */
    class Default implements MediaProtocol {

        /**
         * Writes the low 16 bits of v, high byte first; for 300 that is 0x01 then 0x2C.
         */
        private static void writeShort(int v, OutputStream out) throws IOException {
            out.write((v >>> 8) & 0xFF);
            out.write((v >>> 0) & 0xFF);
        }

        private static short readShort(InputStream in) throws IOException {
            int ch1 = in.read();
            int ch2 = in.read();
            // read returns -1 at end of stream, so OR-ing the two values gives a negative result
            // if either byte is missing.
            if ((ch1 | ch2) < 0) {
                throw new EOFException();
            }
            // The result is signed, so bytes 0xFF 0xFE give -2; deserialize masks with 0xFFFF to
            // recover 65534.
            return (short)((ch1 << 8) + (ch2 << 0));
        }

        /**
         * Reads at most count bytes in pieces of up to 8192 and stops early at end of stream, so
         * the result can be shorter than count and the caller must check its length. The buffer
         * starts at no more than 8192 bytes, so a large declared count is not allocated up front;
         * for 20000 bytes with full reads the loop takes 8192, 8192, then 3616.
         */
        private static byte[] readUpTo(InputStream in, int count) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(count, 8192));
            byte[] chunk = new byte[8192];
            int remaining = count;
            while (remaining > 0) {
                int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n < 0)
                    break;
                buf.write(chunk, 0, n);
                remaining -= n;
            }
            return buf.toByteArray();
        }

        private final boolean _isDebugSerialize = false;
        private final boolean _isDebugDeserialize = false;
        private final boolean _useStreamUtilToDeserialize = true;
        private final JSON _json = new JSON.Default();

        @Override
        public void serialize(Frame frame, OutputStream out) throws IOException {
            Map<String, Object> header = Maps.newLinkedHashMap();

            // frame type and timestamps
            header.put("type", frame.getStreamType().ordinal());
            header.put("elapsedTsNs", frame.getElapsedTimestampNs());
            header.put("sysTsNs", frame.getSysTimestampNs());

            // frame size
            header.put("size", frame.getSize());

            // The format's text is parsed into a map so it nests in the header as a JSON object,
            // which deserialize turns back into text for populate.
            switch(frame.getStreamType()) {
                case AUDIO:
                    header.put("audioFormat", _json
                            .parse(frame.getAudioFormat().to("").getContent(), Map.class)
                            .getOrRethrow());
                    break;
                case VIDEO:
                    header.put("videoFormat", _json
                            .parse(frame.getVideoFormat().to("").getContent(), Map.class)
                            .getOrRethrow());
                    break;
            }

            // The length prefix holds the UTF-8 byte count of the header, not its character count.
            byte[] headerBytes = _json
                    .stringify(header)
                    .getOrRethrow()
                    .getBytes(Charsets.UTF_8);

            // header length
            writeShort(headerBytes.length, out);

            // header bytes
            out.write(headerBytes);

            // data bytes
            out.write(frame.getData(), 0, frame.getSize());
        }

        @Override
        public Frame deserialize(InputStream in) throws IOException {
            // get header length
            int headerLength = readShort(in) & 0xFFFF;

            // get header bytes
            byte[] headerBytes = StreamUtil.readBytes(in, headerLength);
            // A short result means the stream ended before the whole header arrived.
            if (headerBytes.length < headerLength)
                throw new IOException("Connection closed while readng header");
            Map<String, Object> header = _json
                    .parse(new String(headerBytes, Charsets.UTF_8), Map.class)
                    .or(null);
            // or(null) turns a parse failure into null so it can be reported as an IOException.
            if (header == null)
                throw new IOException("Malformed header data");

            // get frame size
            if (!(header.get("size") instanceof Number) || !(header.get("type") instanceof Number))
                throw new IOException("Malformed header data");
            // Parsed JSON numbers can be any Number type, so values are read through intValue and
            // longValue.
            int sizeB = ((Number)header.get("size")).intValue();
            if (sizeB < 0)
                throw new IOException("Invalid frame size");
            int typeIndex = ((Number)header.get("type")).intValue();
            // Rejects an ordinal outside 0 to 1 so that values()[typeIndex] cannot throw; a header
            // with type 2 gives "Invalid frame type".
            if (typeIndex < 0 || typeIndex >= Frame.TYPE.values().length)
                throw new IOException("Invalid frame type");
            Frame.TYPE type = Frame.TYPE.values()[typeIndex];
            long elapsedTsNs = ((Number)header.get("elapsedTsNs")).longValue();
            long sysTsNs = ((Number)header.get("sysTsNs")).longValue();

            // get data bytes
            byte[] data = readUpTo(in, sizeB);
            // readUpTo returns fewer bytes only at end of stream, so a short array means the frame
            // was cut off.
            if (data.length < sizeB)
                throw new IOException("Connection closed while readng data");

            // create frame
            Frame frame = new Frame();
            // The array is exactly sizeB long, so on frames read here size equals the data length.
            frame.setData(data);
            frame.setStreamType(type);
            frame.setSize(sizeB);
            frame.setElapsedTimestampNs(elapsedTsNs);
            frame.setSysTimestampNs(sysTsNs);

            switch(frame.getStreamType()) {
                case AUDIO:
                    AudioFormat audioFormat = new AudioFormat();

                    // The nested format map is turned back into JSON text for populate, the
                    // inverse of the parse done in serialize.
                    audioFormat.populate(new StringMimeType(
                            StringMimeType.FORMAT_TYPE.JSON,
                            _json.stringify(header.get("audioFormat")).getOrRethrow()));

                    frame.setAudioFormat(audioFormat);
                    break;
                case VIDEO:
                    VideoFrame videoFormat = new VideoFrame();
                    videoFormat.populate(new StringMimeType(
                            StringMimeType.FORMAT_TYPE.JSON,
                            _json.stringify(header.get("videoFormat")).getOrRethrow()));
                    frame.setVideoFormat(videoFormat);
                    break;
            }

            return frame;
        }
    }

    /**
     * Sends only the frame's first size data bytes with no header, so a receiver cannot recover
     * type, timestamps, format or frame boundaries from the stream, and reading is unsupported.
     */
    class Raw implements MediaProtocol {
        @Override
        public void serialize(Frame frame, OutputStream out) throws IOException {
            out.write(frame.getData(), 0, frame.getSize());
        }

        @Override
        public Frame deserialize(InputStream in) throws IOException {
            throw new UnsupportedOperationException("deserialize() not supported for MediaProtocol.Raw");
        }
    }
}
