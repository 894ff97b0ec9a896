package com.obmevan.cattura_commons.utilities.parsing;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * A node of parsed JSON-like data: maps, lists and scalars. A missing key gives an absent node, whose value is null
 * and whose string form is "null".
 */
public class DataStructure {
	private final Object _value;

	private DataStructure(final Object $value) {
		_value = $value;
	}

	public static DataStructure create(final Object $value) {
		return new DataStructure($value);
	}

	public static DataStructure fromJSON(final String $json) {
		return create(JSON.JSON.parse($json).getOrRethrow());
	}

	public Iterable<String> keys() {
		if(!(_value instanceof Map)) return Collections.emptyList();
		// Keys become strings through String.valueOf, so a null key gives "null". A node that is
		// not a map has no keys.
		return ((Map<?, ?>) _value).keySet().stream().map(String::valueOf).collect(Collectors.toList());
	}

	/**
	 * The elements of a list or the values of a map.
	 */
	public Iterable<DataStructure> values() {
		// A scalar or absent node has no values.
		final Collection<?> values = _value instanceof Map ? ((Map<?, ?>) _value).values() : _value instanceof List ? (List<?>) _value : Collections.emptyList();
		return values.stream().map(DataStructure::create).collect(Collectors.toList());
	}

	public DataStructure get(final String $key) {
		// Only maps are looked into; get on a list gives an absent node, not an element.
		return create(_value instanceof Map ? ((Map<?, ?>) _value).get($key) : null);
	}

	public DataStructure or(final Object $default) {
		// Only a null value is replaced; a value of another type is kept.
		return _value == null ? create($default) : this;
	}

	@Override
	public String toString() {
		return String.valueOf(_value);
	}

	/**
	 * A number, or a string that holds one.
	 */
	public Either<Integer> toInt() {
		// A fraction is cut, so 2.9 gives 2. An absent node parses "null" and fails.
		return attempt(() -> _value instanceof Number ? ((Number) _value).intValue() : Integer.parseInt(toString().trim()));
	}

	/**
	 * A boolean, or the string "true" or "false" in any case.
	 */
	public Either<Boolean> toBoolean() {
		return attempt(() -> {
			// The test ignores case and so does Boolean.valueOf, so "TRUE" gives true.
			if(!toString().equalsIgnoreCase("true") && !toString().equalsIgnoreCase("false")) throw new IllegalArgumentException("Not a boolean: " + _value);
			return Boolean.valueOf(toString());
		});
	}

	/**
	 * An enum constant by name, or by ordinal for a number; any other type by cast.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <E> Either<E> to(final Class<E> $type) {
		return attempt(() -> {
			if(!$type.isEnum()) return $type.cast(_value);
			// An ordinal out of range throws, and the name must match exactly; attempt turns
			// either into a failed result.
			return _value instanceof Number ? $type.getEnumConstants()[((Number) _value).intValue()] : (E) Enum.valueOf((Class) $type, toString());
		});
	}

	private static <T> Either<T> attempt(final Callable<T> $conversion) {
		// Every exception becomes a failed result, so these conversions never throw.
		try {
			return new Either<>(null, null, $conversion.call());
		} catch(final Exception $exception) {
			return new Either<>($exception.getMessage(), $exception, null);
		}
	}
}
