/*
 * Stand-in for Xuggler's audio samples (no registry serves Xuggler): interleaved signed 16-bit
 * little-endian samples in a Java byte array made for a number of samples; the timestamp is in
 * microseconds. The array is left to the garbage collector, so delete() frees nothing.
 */
package com.xuggle.xuggler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IAudioSamples {

	public enum Format {
		FMT_S16
	}

	final byte[] _data;
	private long _numSamples;
	private int _sampleRate;
	private int _channels;
	private Format _format = Format.FMT_S16;
	private long _timeStamp;

	private IAudioSamples(final byte[] $data, final int $channels) {
		_data = $data;
		_channels = $channels;
	}

	/**
	 * Room for {@code $numSamples} samples of each channel, none of them held yet.
	 */
	public static IAudioSamples make(final long $numSamples, final long $channels) {
		return new IAudioSamples(new byte[(int) ($numSamples * $channels * 2)], (int) $channels);
	}

	/**
	 * Says how many samples are held now, and in what format.
	 */
	public void setComplete(final boolean $complete, final long $numSamples, final int $sampleRate, final int $channels, final Format $format, final long $timeStamp) {
		// The $complete flag is not kept and this stub has no isComplete(), unlike Xuggler's
		// IAudioSamples, which records the flag.
		_numSamples = $numSamples;
		_sampleRate = $sampleRate;
		_channels = $channels;
		_format = $format;
		_timeStamp = $timeStamp;
	}

	/**
	 * The samples held, channels interleaved, as one array of 16-bit values.
	 */
	short[] shorts() {
		final short[] shorts = new short[getSize() / 2];
		ByteBuffer.wrap(_data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
		return shorts;
	}

	/**
	 * Bytes held: samples times channels times 2.
	 */
	public int getSize() {
		return (int) (_numSamples * getSampleSize());
	}

	public void get(final int $position, final byte[] $destination, final int $destinationPosition, final int $length) {
		System.arraycopy(_data, $position, $destination, $destinationPosition, $length);
	}

	public void put(final byte[] $source, final int $sourcePosition, final int $position, final int $length) {
		System.arraycopy($source, $sourcePosition, _data, $position, $length);
	}

	public long getTimeStamp() {
		return _timeStamp;
	}

	public int getSampleRate() {
		return _sampleRate;
	}

	/**
	 * Bytes of one sample of every channel.
	 */
	public long getSampleSize() {
		return 2L * _channels;
	}

	public int getChannels() {
		return _channels;
	}

	public Format getFormat() {
		return _format;
	}

	public long getNumSamples() {
		return _numSamples;
	}

	public void delete() {
	}
}
