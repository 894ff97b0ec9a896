/*
 * Copies a PCM format's rate, sample size, channels, sign and byte order to and from
 * javax.sound.sampled.AudioFormat.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Setter;

import javax.sound.sampled.AudioFormat.Encoding;

/**
 * A PCM audio format; signed and little-endian unless told otherwise.
 */
public class AudioFormat extends Element {
	@Setter private int _sampleRate;
	@Setter private int _sampleSizeInBits;
	@Setter private int _channels;
	private boolean _signed = true;
	private boolean _bigEndian;

	public AudioFormat() {
	}

	public AudioFormat(final javax.sound.sampled.AudioFormat $format) {
		// The float rate is truncated: 22050.5 becomes 22050.
		_sampleRate = (int) $format.getSampleRate();
		_sampleSizeInBits = $format.getSampleSizeInBits();
		_channels = $format.getChannels();
		// Any encoding other than PCM_SIGNED, such as PCM_FLOAT, is recorded as unsigned.
		_signed = $format.getEncoding() == Encoding.PCM_SIGNED;
		_bigEndian = $format.isBigEndian();
	}

	public javax.sound.sampled.AudioFormat asAudioFormat() {
		// The five-argument constructor yields PCM_SIGNED or PCM_UNSIGNED.
		return new javax.sound.sampled.AudioFormat(_sampleRate, _sampleSizeInBits, _channels, _signed, _bigEndian);
	}

	@Override
	public TYPE getType() {
		return TYPE.AUDIO_FORMAT;
	}
}
