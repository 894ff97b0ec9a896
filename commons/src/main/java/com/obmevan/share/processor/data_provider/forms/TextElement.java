/*
 * A form field with a label, a value kept as a string, and a FORMAT of TEXT or NUMERIC; it reports
 * TEXT whatever the format.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

/**
 * A form field for a text or a number.
 */
public class TextElement extends Element {

	public enum FORMAT {
		TEXT, NUMERIC
	}

	private String _label;
	private String _value;
	private FORMAT _format;

	public TextElement() {
	}

	public TextElement(final String $label, final String $value, final FORMAT $format) {
		_label = $label;
		_value = $value;
		_format = $format;
	}

	@Override
	public TYPE getType() {
		return TYPE.TEXT;
	}
}
