/*
 * Keeps named values in insertion order. put returns this so calls chain; has and the defaulted
 * get treat a key mapped to null as missing, while the one-argument get returns the stored null.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values; a key holding null counts as absent.
 */
public class Metadata extends Element {
	/**
	 * LinkedHashMap keeps keys in the order first put; putting an existing key again replaces the
	 * value but keeps its place.
	 */
	private final Map<String, Object> _values = new LinkedHashMap<>();

	public Metadata() {
	}

	public Metadata(final String $key, final Object $value) {
		put($key, $value);
	}

	public Metadata put(final String $key, final Object $value) {
		_values.put($key, $value);
		return this;
	}

	public boolean has(final String $key) {
		return _values.get($key) != null;
	}

	public Object get(final String $key) {
		return _values.get($key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(final String $key, final T $default) {
		// The default wins for a null value too, e.g. put("a", null) then get("a", 5) gives 5,
		// while get("a") gives null.
		return has($key) ? (T) _values.get($key) : $default;
	}

	/**
	 * The live map of values.
	 */
	public Map<String, Object> getMap() {
		return _values;
	}

	@Override
	public TYPE getType() {
		return TYPE.METADATA;
	}
}
