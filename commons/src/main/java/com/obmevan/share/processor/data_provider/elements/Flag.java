/*
 * Wraps one boolean and writes it as bare JSON true or false; reading that back gives a new Flag.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * A boolean; written as the bare JSON value.
 */
public class Flag extends Element {
	private final boolean _value;

	public Flag(final boolean $value) {
		_value = $value;
	}

	public boolean getValue() {
		return _value;
	}

	@Override
	public void serialize(final JsonGenerator $generator, final SerializerProvider $provider) throws IOException {
		// Replaces the map form, so any id, name or tags on a Flag are not written.
		$generator.writeBoolean(_value);
	}

	@Override
	public TYPE getType() {
		return TYPE.FLAG;
	}
}
