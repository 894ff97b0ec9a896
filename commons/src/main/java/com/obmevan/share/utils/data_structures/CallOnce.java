package com.obmevan.share.utils.data_structures;

import java.util.concurrent.Callable;

public final class CallOnce {

	private CallOnce() {
	}

	/**
	 * Calls its delegate the first time only; later calls return the same result or throw the same exception.
	 */
	public static class Callables<T> implements Callable<T> {
		private final Callable<T> _delegate;
		private boolean _called;
		private T _result;
		private Exception _exception;

		public Callables(final Callable<T> $delegate) {
			_delegate = $delegate;
		}

		@Override
		public synchronized T call() throws Exception {
			if (!_called) {
				// Set before the call, so a delegate that calls back into this gets null instead
				// of recursing.
				_called = true;
				try {
					_result = _delegate.call();
				} catch (final Exception $exception) {
					_exception = $exception;
				}
			}
			if (_exception != null)
				throw _exception;
			return _result;
		}
	}
}
