/*
 * A labelled form field holding a list of element values to choose from in SINGLE or MULTI mode.
 * Values are added through the constructor or add and are iterated in list order. The reported
 * type is derived from the values' own types.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A form field offering values to choose one (SINGLE) or more (MULTI) of; a config holds the chosen ones.
 */
public class ElementList<T extends Element> extends Element implements Iterable<T> {

	public enum MODE {
		SINGLE, MULTI
	}

	@Setter private String _label;
	private MODE _mode;
	private final List<T> _values = new ArrayList<>();

	public ElementList() {
	}

	public ElementList(final MODE $mode) {
		_mode = $mode;
	}

	@SafeVarargs
	public ElementList(final String $label, final MODE $mode, final T... $values) {
		_label = $label;
		_mode = $mode;
		// addAll copies the varargs into the list, so later changes to the array passed in do not
		// show here.
		_values.addAll(Arrays.asList($values));
	}

	public void add(final T $value) {
		_values.add($value);
	}

	public List<T> getValues() {
		return _values;
	}

	@Override
	public Iterator<T> iterator() {
		return _values.iterator();
	}

	@Override
	public TYPE getType() {
		// Built from each value's type in list order, so it changes as values are added; an empty
		// list passes an empty array to listOf.
		return TYPE.listOf(_values.stream().map(Element::getType).toArray(TYPE[]::new));
	}
}
