package com.obmevan.share.utils.data_structures;

/**
 * A value, or the message and exception of the failure that left none.
 */
public class Either<T> {
	private final String _message;
	private final Exception _exception;
	private final T _value;

	public Either(final String $message, final Exception $exception, final T $value) {
		_message = $message;
		_exception = $exception;
		_value = $value;
	}

	/**
	 * The value, or the failure thrown again (a checked exception wrapped in a RuntimeException).
	 */
	public T getOrRethrow() {
		// Runtime exceptions are rethrown as they are; checked ones are wrapped with the stored
		// message.
		if (_exception instanceof RuntimeException)
			throw (RuntimeException) _exception;
		if (_exception != null)
			throw new RuntimeException(_message, _exception);
		return _value;
	}

	public T or(final T $other) {
		// A null value counts as none, even when there was no failure.
		return _value != null ? _value : $other;
	}

	public T getVal() {
		return _value;
	}

	public boolean hasValue() {
		return _value != null;
	}
}
