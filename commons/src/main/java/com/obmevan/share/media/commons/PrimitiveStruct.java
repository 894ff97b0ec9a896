package com.obmevan.share.media.commons;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/**
 * Media held in plain arrays: chunks of bytes with what they carry, stamped in nanoseconds (elapsed since the
 * capture started, and on the System.nanoTime() scale).
 */
public interface PrimitiveStruct {

	interface Chunk {

		/**
		 * The first {@code length} bytes of {@code data} hold the chunk.
		 */
		class ByteArr {
			public final byte[] data;
			/**
			 * Bytes past length belong to no chunk, so data may be a larger, reused buffer.
			 */
			public final int length;

			public ByteArr(final byte[] $data, final int $length) {
				data = $data;
				length = $length;
			}

			/**
			 * A picture of {@code size} in {@code pixFmt}.
			 */
			public static class WithVideoMetadata extends ByteArr {
				public enum PIX_FMT {
					YUV420p
				}

				public final long elapsedNs;
				/**
				 * System.nanoTime() values: only differences between them mean anything.
				 */
				public final long sysNs;
				public final Dimension size;
				public final PIX_FMT pixFmt;

				public WithVideoMetadata(final byte[] $data, final int $length, final long $elapsedNs, final long $sysNs, final Dimension $size,
						final PIX_FMT $pixFmt) {
					super($data, $length);
					elapsedNs = $elapsedNs;
					sysNs = $sysNs;
					size = $size;
					pixFmt = $pixFmt;
				}

				/**
				 * One timestamp for both the elapsed and the system time.
				 */
				public WithVideoMetadata(final byte[] $data, final int $length, final long $ts, final Dimension $size, final PIX_FMT $pixFmt) {
					// Passes $ts as both elapsedNs and sysNs.
					this($data, $length, $ts, $ts, $size, $pixFmt);
				}
			}

			/**
			 * PCM samples in {@code fmt}.
			 */
			public static class WithAudioMetadata extends ByteArr {
				public final long elapsedNs;
				public final long sysNs;
				public final AudioFormat fmt;

				public WithAudioMetadata(final byte[] $data, final int $length, final long $elapsedNs, final long $sysNs, final AudioFormat $fmt) {
					super($data, $length);
					elapsedNs = $elapsedNs;
					sysNs = $sysNs;
					fmt = $fmt;
				}
			}
		}

		class Utils {
			public static class BoundedBuffer {
				/**
				 * Regroups bytes of any count into new arrays of one fixed length; what does not fill an array waits for
				 * the next bytes.
				 */
				public static class ByteArr {
					private final int _outLen;
					private byte[] _rest = new byte[0];

					public ByteArr(final int $outLen) {
						_outLen = $outLen;
					}

					/**
					 * @return every array of the fixed length that the bytes kept and {@code $in} fill, possibly none
					 */
					public List<byte[]> put(final byte[] $in) {
						// The kept bytes come first, then the new ones. Every put copies all
						// pending bytes once.
						final byte[] all = Arrays.copyOf(_rest, _rest.length + $in.length);
						System.arraycopy($in, 0, all, _rest.length, $in.length);
						final List<byte[]> full = new ArrayList<>();
						int at = 0;
						// With a length of 1024, 300 kept bytes and 2000 new ones make 2300. That
						// yields two arrays, and 252 bytes are kept.
						for (; at + _outLen <= all.length; at += _outLen)
							full.add(Arrays.copyOfRange(all, at, at + _outLen));
						// What is kept is always shorter than the fixed length, and empty when the
						// bytes divide evenly.
						_rest = Arrays.copyOfRange(all, at, all.length);
						return full;
					}
				}
			}
		}
	}
}
