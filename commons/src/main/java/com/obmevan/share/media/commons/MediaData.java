package com.obmevan.share.media.commons;

import java.util.Set;

/**
 * The kinds of media that travel between processors, and the packets they travel in.
 */
public interface MediaData {

	enum TYPE {
		VIDEO_PICTURE, BUFFERED_IMAGE,
		AUDIO_SAMPLES, AUDIO_BYTE_ARRAY, AUDIO_SHORT_ARRAY
	}

	/**
	 * One piece of media, stamped in nanoseconds since the session started, with the ids of the
	 * sources it came from.
	 */
	interface Packet<T> {
		T content();

		long timestampInNs();

		Set<String> sourceIDS();

		interface Video {
			interface AWTBufferedImage extends Packet<java.awt.image.BufferedImage> {
			}
		}

		/**
		 * Audio with the format it is in.
		 */
		interface Audio<T> extends Packet<T> {
			javax.sound.sampled.AudioFormat audioFormat();

			interface ByteArray extends Audio<byte[]> {
			}

			interface ShortArray extends Audio<short[]> {
			}
		}
	}

	class Utils {
		public static class Audio {
			/**
			 * How long {@code $bytes} of PCM in {@code $fmt} play: 2048 bytes of 16-bit stereo at 48 kHz are 512 frames,
			 * about 10.67 ms.
			 */
			public static long bytesToNs(final int $bytes, final javax.sound.sampled.AudioFormat $fmt) {
				return (long) ((double) $bytes / $fmt.getFrameSize() / $fmt.getFrameRate() * 1e9);
			}
		}
	}
}
