package com.obmevan.cattura_media_commons.properties;

/**
 * The file extensions images are saved with.
 */
public enum ImageExtension {
	/**
	 * The constant's name is the extension, without the dot.
	 */
	png
}
