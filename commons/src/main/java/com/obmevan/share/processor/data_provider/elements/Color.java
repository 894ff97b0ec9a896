/*
 * Holds an RGBA color filled from JSON; getColor builds a java.awt.Color, which rejects components
 * outside 0-255.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

/**
 * An RGBA color, 0-255 each; opaque black by default.
 */
public class Color extends Element {
	private int _red;
	private int _green;
	private int _blue;
	private int _alpha = 255;

	public java.awt.Color getColor() {
		return new java.awt.Color(_red, _green, _blue, _alpha);
	}

	@Override
	public TYPE getType() {
		return TYPE.COLOR;
	}
}
