package com.obmevan.cattura_commons.utilities.parsing;

import com.obmevan.share.utils.data_structures.Either;

import java.util.Collections;
import java.util.Map;

/**
 * Walks parsed JSON-like data (maps, lists and scalars); a missing key gives an absent node, not null.
 */
public class DataStructure {
	private final Object _value;

	private DataStructure(final Object $value) {
		_value = $value;
	}

	public static DataStructure create(final Object $value) {
		return new DataStructure($value);
	}

	public Iterable<String> keys() {
		return _value instanceof Map ? ((Map<String, ?>) _value).keySet() : Collections.emptyList();
	}

	public DataStructure get(final String $key) {
		return new DataStructure(_value instanceof Map ? ((Map<?, ?>) _value).get($key) : null);
	}

	/**
	 * This node, or {@code $default} when it is absent.
	 */
	public DataStructure or(final Object $default) {
		return _value == null ? new DataStructure($default) : this;
	}

	public Either<Integer> toInt() {
		try {
			return new Either<>(null, null, _value instanceof Number ? ((Number) _value).intValue() : Integer.valueOf(String.valueOf(_value).trim()));
		} catch(final NumberFormatException $exception) {
			return new Either<>("Not a number: " + _value, $exception, null);
		}
	}

	public Either<Boolean> toBoolean() {
		return _value instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(_value)) || "false".equalsIgnoreCase(String.valueOf(_value))
			? new Either<>(null, null, Boolean.valueOf(String.valueOf(_value)))
			: new Either<>("Not a boolean: " + _value, new IllegalArgumentException(String.valueOf(_value)), null);
	}

	/**
	 * The value as a string; "null" when absent.
	 */
	@Override
	public String toString() {
		return String.valueOf(_value);
	}
}
