package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Making and copying media.
 */
public class MediaDataUtils {

	public static class VideoPicture {
		/**
		 * A new picture with its own copy of the pixels and metadata.
		 */
		public static IVideoPicture copy(final IVideoPicture $source) {
			return IVideoPicture.make($source);
		}

		public static class Factory {
			/**
			 * A complete picture with every pixel in the colour; absent when a side is not positive.
			 */
			public static Optional<IVideoPicture> makeAndFill(final IPixelFormat.Type $type, final int $width, final int $height, final Color $color) {
				// The sizes are checked before the pixel array is allocated, so a non-positive
				// side never reaches new int[].
				if($width <= 0 || $height <= 0) return Optional.absent();
				final int[] rgb = new int[$width * $height];
				// getRGB packs alpha, red, green and blue into one int, so every pixel gets the
				// same packed value.
				Arrays.fill(rgb, $color.getRGB());
				return Optional.of(XugglerImageUtilities.put(rgb, IVideoPicture.make($type, $width, $height)));
			}

			/**
			 * Fills the picture with the packed pixels of its format and size, and marks it complete.
			 */
			public static IVideoPicture make(final IVideoPicture $picture, final byte[] $data) {
				// $data must be the packed size for the picture's format and size. The bytes go in
				// from offset 0.
				$picture.put($data, 0, 0, $data.length);
				// The picture's own format, size and pts are passed back, so only the completion
				// flag changes.
				$picture.setComplete(true, $picture.getPixelType(), $picture.getWidth(), $picture.getHeight(), $picture.getPts());
				return $picture;
			}
		}
	}

	public static class AudioSamples {
		public static class Factory {
			/**
			 * Samples holding {@code $samples} (channels interleaved as {@code $format} says), as
			 * little-endian 16-bit, stamped in microseconds.
			 */
			public static IAudioSamples make(final short[] $samples, final javax.sound.sampled.AudioFormat $format, final long $timestamp, final TimeUnit $unit) {
				// Integer division drops a trailing partial frame. For example, 1001 shorts in 2
				// channels give 500 frames, and only 1000 shorts are used.
				final int channels = $format.getChannels(), numSamples = $samples.length / channels;
				final IAudioSamples samples = IAudioSamples.make(numSamples, channels);
				// Two bytes per 16-bit sample. For example, 500 frames times 2 channels gives 2000
				// bytes.
				final ByteBuffer bytes = ByteBuffer.allocate(numSamples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
				bytes.asShortBuffer().put($samples, 0, numSamples * channels);
				samples.put(bytes.array(), 0, 0, bytes.capacity());
				// The sample rate is truncated to int. The timestamp goes in as microseconds: 2 in
				// SECONDS becomes 2,000,000.
				samples.setComplete(true, numSamples, (int) $format.getSampleRate(), channels, IAudioSamples.Format.FMT_S16, $unit.toMicros($timestamp));
				return samples;
			}
		}
	}
}
