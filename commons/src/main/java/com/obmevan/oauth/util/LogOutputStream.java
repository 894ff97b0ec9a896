/*
 * Buffers bytes until a newline and then logs the line as one record. Text is decoded only per
 * whole line, so multi-byte UTF-8 characters stay intact, and flush() also logs a partial line.
 */
package com.obmevan.oauth.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Text written to it goes to a logger at one level, a record per line.
 */
public class LogOutputStream extends OutputStream {
	private final ByteArrayOutputStream _line = new ByteArrayOutputStream();
	private final Logger _logger;
	private final Level _level;

	public LogOutputStream(final Logger $logger, final Level $level) {
		_logger = $logger;
		_level = $level;
	}

	@Override
	public synchronized void write(final int $byte) {
		// The newline is dropped. With "\r\n" the record keeps a trailing '\r'.
		if($byte == '\n') flush();
		else _line.write($byte);
	}

	@Override
	public synchronized void flush() {
		// Empty lines produce no record.
		if(_line.size() > 0) _logger.log(_level, _line.toString(StandardCharsets.UTF_8));
		_line.reset();
	}
}
