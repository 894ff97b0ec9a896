/*
 * Logs a throwable at SEVERE, using its toString as the message and attaching the throwable itself
 * so the handler can print its stack trace.
 */
package com.obmevan.share.utils.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingUtils {

	private LoggingUtils() {
	}

	public static void printStackTrace(final Logger $logger, final Throwable $throwable) {
		$logger.log(Level.SEVERE, $throwable.toString(), $throwable);
	}
}
