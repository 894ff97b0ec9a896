package com.obmevan.share.processor.data_provider;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Elements by key, in insertion order (the order of a form); written as a plain JSON object.
 */
public class ElementMap extends LinkedHashMap<String, Element> {

	/**
	 * A fallback for configs that do not parse; nothing may be put into it.
	 */
	public static final ElementMap EMPTY = new ElementMap() {
		// Shared by every caller, so put throws rather than let one caller's entries reach the
		// others.
		@Override
		public Element put(final String $key, final Element $value) {
			throw new UnsupportedOperationException();
		}
	};

	public boolean has(final String... $keys) {
		// True when no keys are given; keys mapped to null count as present.
		return keySet().containsAll(Arrays.asList($keys));
	}

	public Optional<Element> getElement(final String $key) {
		return Optional.fromNullable(get($key));
	}

	/**
	 * The element under the key if it is a {@code $type}; no conversion is done.
	 */
	public <T extends Element> Optional<T> getElement(final String $key, final Class<T> $type) {
		// Absent for a missing key, a null value or a value of another class.
		return $type.isInstance(get($key)) ? Optional.of($type.cast(get($key))) : Optional.absent();
	}
}
