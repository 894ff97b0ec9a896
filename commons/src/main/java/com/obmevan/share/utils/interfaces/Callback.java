package com.obmevan.share.utils.interfaces;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Told of a value, with optional extra details.
 */
@FunctionalInterface
public interface Callback<T> {

	/**
	 * Does nothing; raw, so it fits any Callback.
	 */
	@SuppressWarnings("rawtypes")
	Callback noop = ($value, $options) -> {
	};

	void on(T $value, Object... $options);

	/**
	 * Callbacks told in the order they were added; may be added to while being told.
	 */
	class Set<T> extends CopyOnWriteArraySet<Callback<T>> implements Callback<T> {
		/**
		 * Copy-on-write: a callback added during on() misses the current value; adding one twice
		 * keeps it once.
		 */
		public Set() {
		}

		public Set(final Collection<? extends Callback<T>> $callbacks) {
			super($callbacks);
		}

		@Override
		public void on(final T $value, final Object... $options) {
			for (final Callback<T> callback : this)
				callback.on($value, $options);
		}
	}
}
