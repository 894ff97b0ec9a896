/*
 * Wraps one element as a labelled form field with required and editable flags. The shorter
 * constructors fill in defaults step by step, and only the wrapped element has a getter; reports
 * itself as CONTAINER.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;

/**
 * A form field holding one element to fill in.
 */
public class ElementContainer extends Element {
	private String _label;
	@Getter private Element _element;
	private boolean _required;
	private boolean _editable;

	public ElementContainer() {
	}

	public ElementContainer(final String $label, final Element $element) {
		// Defaults to not required, then passes on to the next constructor.
		this($label, $element, false);
	}

	public ElementContainer(final String $label, final Element $element, final boolean $required) {
		// Defaults to editable, so the two-argument form gives a field that is optional and
		// editable.
		this($label, $element, $required, true);
	}

	public ElementContainer(final String $label, final Element $element, final boolean $required, final boolean $editable) {
		_label = $label;
		_element = $element;
		_required = $required;
		_editable = $editable;
	}

	@Override
	public TYPE getType() {
		return TYPE.CONTAINER;
	}
}
