package com.obmevan.share.xuggler_commons;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
			final IVideoPicture copy = IVideoPicture.make($source.getPixelType(), $source.getWidth(), $source.getHeight());
			copy.copy($source);
			return copy;
		}
	}

	public static class AudioSamples {
		public static class Factory {
			/**
			 * Samples holding {@code $samples} (channels interleaved as {@code $format} says), as
			 * little-endian 16-bit, stamped in microseconds.
			 */
			public static IAudioSamples make(final short[] $samples, final javax.sound.sampled.AudioFormat $format, final long $timestamp, final TimeUnit $unit) {
				final int channels = $format.getChannels(), numSamples = $samples.length / channels;
				final IAudioSamples samples = IAudioSamples.make(numSamples, channels);
				final ByteBuffer bytes = ByteBuffer.allocate(numSamples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
				bytes.asShortBuffer().put($samples, 0, numSamples * channels);
				samples.put(bytes.array(), 0, 0, bytes.capacity());
				samples.setComplete(true, numSamples, (int) $format.getSampleRate(), channels, IAudioSamples.Format.FMT_S16, $unit.toMicros($timestamp));
				return samples;
			}
		}
	}
}
