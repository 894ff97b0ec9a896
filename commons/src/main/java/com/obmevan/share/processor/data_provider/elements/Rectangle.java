package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;

/**
 * An area of a frame; a boundary one only bounds the size.
 */
public class Rectangle extends Element {
	@Getter private int _x;
	@Getter private int _y;
	@Getter private int _width;
	@Getter private int _height;
	/**
	 * No getter; isBoundary(boolean) is its only writer.
	 */
	private boolean _boundary;

	/**
	 * Changes only width and height; x and y keep their values.
	 */
	public Rectangle setSize(final int $width, final int $height) {
		_width = $width;
		_height = $height;
		return this;
	}

	/**
	 * Sets whether this is a boundary.
	 */
	public Rectangle isBoundary(final boolean $boundary) {
		_boundary = $boundary;
		return this;
	}

	@Override
	public TYPE getType() {
		return TYPE.RECTANGLE;
	}
}
