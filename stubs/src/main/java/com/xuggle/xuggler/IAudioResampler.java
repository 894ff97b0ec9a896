/*
 * Stand-in for Xuggler's audio resampler (no registry serves Xuggler): mixes signed 16-bit samples
 * to the output's channels (averaging the input channels each output channel takes, or repeating
 * them) and converts the rate by linear interpolation, carrying its position from one block to the
 * next so that blocks join without a seam.
 */
package com.xuggle.xuggler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IAudioResampler {
	private final int _outChannels;
	private final int _inChannels;
	private final int _outRate;
	private final double _step;
	/**
	 * Where the next output sample falls, in input samples from the start of the next block; -1 is
	 * the last sample of the block before, kept in {@code _last}.
	 */
	private double _position;
	private final int[] _last;

	private IAudioResampler(final int $outChannels, final int $inChannels, final int $outRate, final int $inRate) {
		_outChannels = $outChannels;
		_inChannels = $inChannels;
		_outRate = $outRate;
		_step = (double) $inRate / $outRate;
		_last = new int[$outChannels];
	}

	/**
	 * @return null unless both formats are FMT_S16
	 */
	public static IAudioResampler make(final int $outChannels, final int $inChannels, final int $outRate, final int $inRate, final IAudioSamples.Format $outFormat, final IAudioSamples.Format $inFormat) {
		return $outFormat == IAudioSamples.Format.FMT_S16 && $inFormat == IAudioSamples.Format.FMT_S16 ? new IAudioResampler($outChannels, $inChannels, $outRate, $inRate) : null;
	}

	/**
	 * Resamples the first {@code $numSamples} samples of {@code $in} into {@code $out}, as many as
	 * it has room for.
	 *
	 * @return the number of samples written to {@code $out}
	 */
	public int resample(final IAudioSamples $out, final IAudioSamples $in, final long $numSamples) {
		final short[] in = $in.shorts();
		final int count = (int) Math.min($numSamples, in.length / _inChannels);
		final boolean repeat = _outChannels >= _inChannels;
		final int[][] mixed = new int[_outChannels][count];
		for(int c = 0; c < _outChannels; c++) {
			for(int i = 0; i < count; i++) {
				int sum = 0, taken = 0;
				for(int j = repeat ? c % _inChannels : c; j < _inChannels; j += repeat ? _inChannels : _outChannels, taken++) sum += in[i * _inChannels + j];
				mixed[c][i] = sum / taken;
			}
		}
		final ByteBuffer out = ByteBuffer.wrap($out._data).order(ByteOrder.LITTLE_ENDIAN);
		final int room = $out._data.length / 2 / _outChannels;
		int written = 0;
		double position = _position;
		for(; count > 0 && position <= count - 1 && written < room; position += _step, written++) {
			final int index = (int) Math.floor(position);
			final double fraction = position - index;
			for(int c = 0; c < _outChannels; c++) {
				final int before = index < 0 ? _last[c] : mixed[c][index];
				out.putShort((short) Math.round(fraction == 0 ? before : before + (mixed[c][index + 1] - before) * fraction));
			}
		}
		if(count > 0) {
			_position = Math.max(position - count, -1);
			for(int c = 0; c < _outChannels; c++) _last[c] = mixed[c][count - 1];
		}
		$out.setComplete(true, written, _outRate, _outChannels, IAudioSamples.Format.FMT_S16, $in.getTimeStamp());
		return written;
	}
}
