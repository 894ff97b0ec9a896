package com.obmevan.cattura_xuggler_commons.properties;

import com.xuggle.xuggler.IPixelFormat;

/**
 * Defaults of the media handled through Xuggler.
 */
public class XugglerConfiguration {
	/**
	 * The pixel format pictures are captured and passed on in.
	 */
	public static final IPixelFormat.Type DEFAULT_PIXEL_FORMAT = IPixelFormat.Type.YUV420P;
}
