package com.obmevan.cattura_commons.utilities.exception;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * The throwable itself when it is unchecked, else wrapped with the message.
	 */
	public static RuntimeException convertToRuntimeException(final String $message, final Throwable $cause) {
		// An unchecked cause comes back as it is, without $message. An Error is not a
		// RuntimeException, so it is wrapped.
		return $cause instanceof RuntimeException ? (RuntimeException) $cause : new RuntimeException($message, $cause);
	}
}
