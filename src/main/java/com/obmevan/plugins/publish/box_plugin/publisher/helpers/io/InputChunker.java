/*
 * Splits a byte source into byte-array chunks that each carry the running byte total and
 * first/last flags. Each call to iterator opens a fresh stream, and next reads up to one chunk per
 * call into a reused buffer. When the source size is known, reaching it marks the last chunk and
 * closes the stream; when it is unknown, hasNext stays true and the end surfaces as
 * NoSuchElementException from next.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.helpers.io;

import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;
import lombok.Data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class InputChunker {

    private final int _chunkSize;

    public InputChunker(final int chunkSize) {
        _chunkSize = chunkSize;
    }

    public Iterable<Chunk> chunk(final ByteSource source) {
        return new ChunkIterable(source, _chunkSize);
    }

    @Data
    public static class Chunk {

        private final byte[] _data;
        /**
         * Running count of bytes read up to and including this chunk, not this chunk's length.
         */
        private final long _total;
        private final boolean _isFirst;
        private final boolean _isLast;

    }

    private static class ChunkIterable implements Iterable<Chunk> {

        private final ByteSource _source;
        private final int _chunkSize;

        ChunkIterable(final ByteSource source, final int chunkSize) {
            _source = source;
            _chunkSize = chunkSize;
        }

        @Override
        public Iterator<Chunk> iterator() {
            try {
                // An unknown size becomes -1, which hasNext treats as no upper bound.
                return new ChunkIterator(_source.openStream(), _chunkSize, _source.sizeIfKnown().or(-1L));
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }

    }

    private static class ChunkIterator implements Iterator<Chunk> {

        private final InputStream _in;
        private final int _chunkSize;
        private final long _expectedTotalLength;
        private final byte[] _readBuffer;
        private long _totalRead;

        ChunkIterator(final InputStream in, final int chunkSize, final long expectedTotalLength) {
            _in = in;
            _chunkSize = chunkSize;
            _readBuffer = new byte[_chunkSize];
            _expectedTotalLength = expectedTotalLength;
        }

        @Override
        public boolean hasNext() {
            // With a known size of 10 and chunks of 4, reads give totals 4, 8 and 10, after which
            // this returns false.
            return (_expectedTotalLength == -1) || (_expectedTotalLength > _totalRead);
        }

        @Override
        public Chunk next() {

            try {

                // Checked before reading, so only the chunk read while the total is still zero is
                // flagged first.
                final boolean isReadingFirst = (_totalRead == 0);

                // A read may return fewer bytes than the buffer holds, so chunks can be shorter
                // than the chunk size before the end.
                final int numRead = _in.read(_readBuffer);
                if (numRead == -1) {
                    _in.close();
                    throw new NoSuchElementException("No more data left in input");
                }
                _totalRead += numRead;
                // Only true when a known size is hit exactly; with an unknown size (-1) no chunk
                // is flagged last.
                final boolean hasReadLast = _totalRead == _expectedTotalLength;
                // The stream is closed once its last chunk or its end has been read, or a read fails.
                if (hasReadLast) {
                    _in.close();
                }

                // Copied out because the read buffer is reused on the next call and would
                // overwrite returned data.
                final byte[] returnChunk = new byte[numRead];
                System.arraycopy(_readBuffer, 0, returnChunk, 0, numRead);

                return new Chunk(returnChunk, _totalRead, isReadingFirst, hasReadLast);

            } catch (IOException exception) {
                // Closes without letting a second IOException hide the original, which is rethrown
                // wrapped.
                Closeables.closeQuietly(_in);
                throw new RuntimeException(exception);
            }

        }

    }

}
