package com.obmevan.share.utils.io.streams;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a file, with a known size; slices skip to their offset by seeking.
 */
public class RandomAccessFileByteSource extends ByteSource {
	private final File _file;

	public RandomAccessFileByteSource(final File $file) {
		_file = $file;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a new stream, which the caller must close.
		return new FileInputStream(_file);
	}

	@Override
	public Optional<Long> sizeIfKnown() {
		// Read on each call, so a file that grows reports its new size.
		return Optional.of(_file.length());
	}
}
