/*
 * Round-trip tests of the media framing. Frames written by MediaWriter into a byte buffer are read
 * back by MediaReader with their type, data, timestamps and video or audio format. With the Raw
 * protocol the writer emits only the data. A frame sends only its chunk's stated length of a
 * larger array. Truncated streams and malformed headers fail with exact IOException messages.
 */
package com.obmevan.media_protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obmevan.share.media.commons.PrimitiveStruct;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class MediaProtocolTest {

	@Test
	public void framesComeBackWithTheirFormats() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final MediaWriter writer = new MediaWriter(out);
		// Six data bytes with length 6, then 7 and 8, which the assertions read back as the
		// elapsed and system timestamps, and a 2x2 YUV420p picture.
		writer.write(MediaProtocol.Frame.fromVideoData(new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(new byte[]{1, 2, 3, 4, 5, 6}, 6, 7, 8,
				new Dimension(2, 2), PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p)));
		writer.write(MediaProtocol.Frame.fromAudioData(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(new byte[]{9, 10, 11, 12}, 4, 13, 14,
				new AudioFormat(44100, 16, 2, true, false))));

		final MediaReader reader = new MediaReader(new ByteArrayInputStream(out.toByteArray()));
		final MediaProtocol.Frame video = reader.read();
		assertEquals(MediaProtocol.Frame.TYPE.VIDEO, video.getStreamType());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, video.getData());
		// Boxing all four values into one list lets a single assertion compare them. The 7L and 8L
		// literals have to be longs, because a boxed Integer never equals a Long.
		assertEquals(Arrays.asList(7L, 8L, 2, 2), Arrays.asList(video.getElapsedTimestampNs(), video.getSysTimestampNs(), video.getVideoFormat().getWidth(),
				video.getVideoFormat().getHeight()));
		final MediaProtocol.Frame audio = reader.read();
		assertArrayEquals(new byte[]{9, 10, 11, 12}, audio.getData());
		// The formats are compared by their text, which covers rate, sample size, channels,
		// signedness and byte order.
		assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), audio.getAudioFormat().asAudioFormat().toString());

		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// A second writer uses the Raw protocol, so its whole output must equal the frame's data,
		// with no header.
		new MediaWriter(raw, new MediaProtocol.Raw()).write(video);
		assertArrayEquals(video.getData(), raw.toByteArray());
	}

	@Test
	public void aFrameSendsOnlyTheBytesOfItsChunk() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final MediaWriter writer = new MediaWriter(out);
		// Each chunk uses only 4 of its 6 bytes. Writing two frames checks that the reader is at
		// the right position after the first one.
		for(int i = 0; i < 2; i++) writer.write(MediaProtocol.Frame.fromAudioData(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(new byte[]{1, 2, 3, 4, 5, 6}, 4, i, i,
				new AudioFormat(44100, 16, 2, true, false))));

		final MediaReader reader = new MediaReader(new ByteArrayInputStream(out.toByteArray()));
		for(int i = 0; i < 2; i++) assertArrayEquals(new byte[]{1, 2, 3, 4}, reader.read().getData());
	}

	@Test
	public void aCutStreamOrABadHeaderFails() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MediaWriter(out).write(MediaProtocol.Frame.fromVideoData(new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(new byte[6], 6, 0, 0,
				new Dimension(2, 2), PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p)));
		final byte[] frame = out.toByteArray();
		// Dropping the last byte keeps the header whole but shortens the data. Keeping only 10
		// bytes cuts the stream inside the header, as the expected message shows.
		assertFails(Arrays.copyOf(frame, frame.length - 1), "Connection closed while readng data");
		assertFails(Arrays.copyOf(frame, 10), "Connection closed while readng header");
		// In each stream the first two bytes match the length of the text that follows, 2 and 3
		// here. Neither text is an accepted header.
		assertFails(new byte[]{0, 2, '{', '}'}, "Malformed header data");
		assertFails(new byte[]{0, 3, 'n', 'o', '!'}, "Malformed header data");
	}

	/**
	 * fail() throws an AssertionError, not an IOException, so the catch does not swallow it. A
	 * read that does not throw therefore still fails the test.
	 */
	private static void assertFails(final byte[] $stream, final String $message) {
		try {
			new MediaReader(new ByteArrayInputStream($stream)).read();
			fail();
		} catch(final IOException $exception) {
			assertEquals($message, $exception.getMessage());
		}
	}
}
