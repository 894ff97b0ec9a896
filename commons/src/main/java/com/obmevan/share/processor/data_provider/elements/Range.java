package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

/**
 * A value chosen between a minimum and a maximum; the minimum until one is chosen.
 */
public class Range extends Element {
	private int _min;
	private int _max;
	private Integer _value;

	public Range() {
	}

	public Range(final int $min, final int $max) {
		_min = $min;
		_max = $max;
	}

	public int getValue() {
		// An unchosen value reads as the minimum, e.g. new Range(2, 8) gives 2.
		return _value != null ? _value : _min;
	}

	@Override
	public TYPE getType() {
		return TYPE.RANGE;
	}
}
