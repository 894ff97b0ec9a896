package com.obmevan.cattura_media_commons.vos.audio;

import javax.sound.sampled.AudioFormat;

/**
 * Elapsed times of consecutive audio chunks of one byte length: chunk k starts k periods after the first.
 */
public class TimestampGenerator {
	private final double _periodNs;
	private long _count;

	public TimestampGenerator(final int $chunkBytes, final AudioFormat $fmt) {
		// Frames per chunk over frames per second, in nanoseconds. For example, 4096 bytes of
		// 16-bit stereo (frame size 4) at 44100 Hz is 1024 frames, about 23219954.6 ns.
		_periodNs = (double) $chunkBytes / $fmt.getFrameSize() / $fmt.getFrameRate() * 1e9;
	}

	public long periodNs() {
		return (long) _periodNs;
	}

	/**
	 * The elapsed time of the current chunk, 0 for the first.
	 */
	public long prevElapsedTsNs() {
		// Multiplying the count by the unrounded period keeps the truncation to a single rounding
		// step, so it never builds up over many chunks.
		return (long) (_count * _periodNs);
	}

	public void incTsNs() {
		_count++;
	}
}
