/*
 * Wraps a StringMimeType and, when serialized, writes its content straight into the JSON output as
 * an already formed value instead of encoding it as a string; reports itself as RAW.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * JSON text that is no other element; written verbatim.
 */
public class Raw extends Element {
	private final StringMimeType _content;

	public Raw(final StringMimeType $content) {
		_content = $content;
	}

	@Override
	public void serialize(final JsonGenerator $generator, final SerializerProvider $provider) throws IOException {
		// writeRawValue neither checks nor escapes the text, so the content must already be one
		// complete JSON value for the output to stay valid.
		$generator.writeRawValue(_content.getContent());
	}

	@Override
	public TYPE getType() {
		return TYPE.RAW;
	}
}
