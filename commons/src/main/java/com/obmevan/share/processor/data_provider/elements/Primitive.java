package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Optional;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Objects;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * A string, a number or null; written as the bare JSON value.
 */
public class Primitive extends Element {
	private final Object _value;

	public Primitive(final Object $value) {
		_value = $value;
	}

	public Object getValue() {
		return _value;
	}

	public String asString() {
		// Null stays null rather than becoming the text "null".
		return Objects.toString(_value, null);
	}

	/**
	 * The value as an int if it is an integer or a string of one.
	 */
	public Optional<Integer> asInt() {
		// A Long outside the int range wraps: 4294967297L gives 1.
		if (_value instanceof Integer || _value instanceof Long)
			return Optional.of(((Number) _value).intValue());
		// A non-numeric or out-of-range string, and any other type such as Double, gives absent.
		return Optional.fromNullable(_value instanceof String ? Ints.tryParse((String) _value) : null);
	}

	@Override
	public void serialize(final JsonGenerator $generator, final SerializerProvider $provider) throws IOException {
		$provider.defaultSerializeValue(_value, $generator);
	}

	@Override
	public TYPE getType() {
		return TYPE.PRIMITIVE;
	}
}
