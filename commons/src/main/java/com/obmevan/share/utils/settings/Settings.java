/*
 * Defines typed lookups over a plug-in's key-value settings, with an in-memory implementation.
 * Each getter reads the raw object and converts it, giving absent when the key is missing or the
 * value can't be converted. getInteger is built on getDouble, and set with null acts as unset.
 */
package com.obmevan.share.utils.settings;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plug-in's settings by key; a value that is missing or can't be read as the asked type is
 * absent.
 */
public interface Settings {

	Optional<String> getString(String $key);

	Optional<Boolean> getBoolean(String $key);

	Optional<Integer> getInteger(String $key);

	Optional<Double> getDouble(String $key);

	void set(String $key, Object $value);

	void unset(String $key);

	/**
	 * Settings kept in memory.
	 */
	class Default implements Settings {
		/**
		 * ConcurrentHashMap rejects null values, so set removes the key on null instead of storing
		 * it.
		 */
		private final Map<String, Object> _values = new ConcurrentHashMap<>();

		public Optional<String> getString(final String $key) {
			final Object value = _values.get($key);
			// Any stored object reads as a string through toString, e.g. the Integer 3 gives "3".
			return value == null ? Optional.absent() : Optional.of(value.toString());
		}

		public Optional<Boolean> getBoolean(final String $key) {
			final Object value = _values.get($key);
			if(value instanceof Boolean) return Optional.of((Boolean)value);
			// Only the words true or false, in any case, count; "yes" or "1" gives absent.
			if(value instanceof String && ("true".equalsIgnoreCase((String)value) || "false".equalsIgnoreCase((String)value))) {
				return Optional.of(Boolean.valueOf((String)value));
			}
			return Optional.absent();
		}

		public Optional<Integer> getInteger(final String $key) {
			// Goes through getDouble, so 3.9 and "3.9" both give 3 (truncated toward zero). Values
			// beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE, and NaN gives 0.
			return getDouble($key).transform(Double::intValue);
		}

		public Optional<Double> getDouble(final String $key) {
			final Object value = _values.get($key);
			// Any Number converts through doubleValue, so a Long above 2^53 may lose precision.
			if(value instanceof Number) return Optional.of(((Number)value).doubleValue());
			try {
				// Double.valueOf ignores surrounding whitespace and accepts forms like "1e3"; any
				// other unparsable text gives absent.
				return value instanceof String ? Optional.of(Double.valueOf((String)value)) : Optional.absent();
			} catch(final NumberFormatException $exception) {
				return Optional.absent();
			}
		}

		public void set(final String $key, final Object $value) {
			if($value == null) _values.remove($key);
			else _values.put($key, $value);
		}

		public void unset(final String $key) {
			_values.remove($key);
		}
	}
}
