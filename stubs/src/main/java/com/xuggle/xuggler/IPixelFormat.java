/*
 * Stand-in for Xuggler's pixel formats (no registry serves Xuggler): the formats the pictures of
 * this code base are held in.
 */
package com.xuggle.xuggler;

public class IPixelFormat {

	public enum Type {
		/**
		 * Planar 4:2:0: the Y plane, then U, then V, each chroma plane ceil(w/2) by ceil(h/2).
		 */
		YUV420P,
		/**
		 * Packed: red, green and blue bytes of each pixel, line after line.
		 */
		RGB24,
		/**
		 * Packed: blue, green and red bytes of each pixel.
		 */
		BGR24
	}
}
