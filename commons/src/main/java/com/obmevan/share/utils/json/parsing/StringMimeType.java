package com.obmevan.share.utils.json.parsing;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Raw;

import java.util.Map;

/**
 * A text in a given format (only JSON so far); T is only a marker.
 */
public class StringMimeType<T> {

	public enum FORMAT_TYPE {
		JSON
	}

	public interface Option {
		/**
		 * Null format and content, so isValid() is false.
		 */
		StringMimeType INVALID = new StringMimeType(null, null);
	}

	private final FORMAT_TYPE _format;
	private final String _content;

	public StringMimeType(final FORMAT_TYPE $format, final String $content) {
		_format = $format;
		_content = $content;
	}

	/**
	 * A copy; a null other gives an invalid, empty one.
	 */
	public StringMimeType(final StringMimeType $other) {
		this($other == null ? null : $other._format, $other == null ? null : $other._content);
	}

	public String getContent() {
		return _content;
	}

	/**
	 * Has a format and some content; the content is not parsed.
	 */
	public boolean isValid() {
		// Content of only whitespace counts as invalid.
		return _format != null && _content != null && !_content.trim().isEmpty();
	}

	/**
	 * Builds a JSON object of elements, written as by {@link Element.Serializer#mapToString}.
	 */
	public static class Builder {
		private final ElementMap _elements = new ElementMap();

		public Builder set(final String $key, final StringMimeType $value) {
			return set($key, new Raw($value));
		}

		public Builder set(final String $key, final Element $value) {
			_elements.put($key, $value);
			return this;
		}

		public StringMimeType as(final FORMAT_TYPE $format) {
			// A stringify failure is thrown as a RuntimeException, not returned.
			return new StringMimeType($format, JSON.JSON.stringify(_elements).getOrRethrow());
		}
	}

	/**
	 * Reads single values of a JSON object.
	 */
	public static class Parser {
		private final Map<?, ?> _values;

		private Parser(final Map<?, ?> $values) {
			_values = $values;
		}

		public static Parser using(final StringMimeType $mime) {
			// Text that is not a JSON object, or a null mime, leaves no values, so every get
			// returns its default.
			return new Parser($mime == null ? null : JSON.JSON.parse($mime.getContent(), Map.class).getVal());
		}

		/**
		 * The value under the key (or the "value" of a form element there) if it is of the default's class, else the default.
		 */
		@SuppressWarnings("unchecked")
		public <T> T get(final String $key, final T $default) {
			Object value = _values == null ? null : _values.get($key);
			if (value instanceof Map)
				value = ((Map<?, ?>) value).get("value");
			// The default must be non-null, as its class picks the accepted type; get(k, 0L) on 5
			// gives 0L, since 5 parses as Integer.
			return $default.getClass().isInstance(value) ? (T) value : $default;
		}
	}
}
