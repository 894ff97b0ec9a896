/*
 * Writes audio data as raw bytes, appended in call order, to one file. Each dump overload turns
 * its input into a byte array and passes it to dump(byte[]), which is the only method that writes
 * to the stream. The stream comes from a memoized supplier, so the file is opened on the first
 * dump or close, and both of these share that one stream.
 */
package com.obmevan.plugins.audio.analysis.dumper;

import com.obmevan.cattura_commons.interfaces.IClosable;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.xuggle.xuggler.IAudioSamples;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioDumper implements IClosable {

	/**
	 * Unchecked wrapper for IOExceptions raised while writing or closing, keeping the cause's
	 * localized message.
	 */
	public static class Exception extends RuntimeException {
		Exception(Throwable cause) {
			super(cause.getLocalizedMessage(), cause);
		}
	}

	private final File _outFile;
	/**
	 * Once set by close, dump(byte[]) returns without writing, so every overload writes nothing
	 * from then on.
	 */
	private boolean _isClosed = false;

	// The output file is opened lazily on first use.
	private final Supplier<DataOutputStream> _out = Suppliers
			.memoize(new Supplier<DataOutputStream>() {

				@Override
				public DataOutputStream get() {
					try {
						return new DataOutputStream(new FileOutputStream(_outFile));
					} catch (FileNotFoundException exception) {
						throw new RuntimeException(exception);
					}
				}
			});

	public AudioDumper(File file) {
		_outFile = file;
	}

	public void dump(byte data[]) {
		if (_isClosed)
			return; // no op.
		try {
			_out.get().write(data);
		} catch (IOException exception) {
			throw new Exception(exception);
		}
	}

	public void dump(MediaData.Packet.Audio.ShortArray shortPacket) {
		IAudioSamples audioSamples = MediaDataUtils.AudioSamples.Factory.make(
				shortPacket.content(), shortPacket.audioFormat(), shortPacket.timestampInNs(), TimeUnit.NANOSECONDS);

		try {
			dump(audioSamples);
		} finally {
			// The samples were made only for this copy, so their native buffer is released here once
			// the bytes are written or the write fails.
			audioSamples.delete();
		}
	}

	public void dump(MediaData.Packet.Audio.ByteArray bytePacket) {
		dump(bytePacket.content());
	}

	/**
	 * Copies getSize() bytes, starting at offset 0 of the samples, into a fresh array before
	 * writing.
	 */
	public void dump(IAudioSamples audioSamples) {
		byte data[] = new byte[audioSamples.getSize()];
		audioSamples.get(0, data, 0, data.length);
		dump(data);
	}

	public void dump(PrimitiveStruct.Chunk.ByteArr byteArr) {
		dump(byteArr.data);
	}

	@Override
	public void close() {
		try {
			// Set before the stream is fetched, so later dumps are skipped even if closing throws;
			// closing with no earlier dump still opens, and so creates, the file before closing
			// it.
			_isClosed = true;
			_out.get().close();
		} catch (IOException exception) {
			throw new Exception(exception);
		}
	}
}
