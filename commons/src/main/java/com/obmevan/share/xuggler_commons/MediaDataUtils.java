package com.obmevan.share.xuggler_commons;

import com.xuggle.xuggler.IVideoPicture;

/**
 * Making and copying media.
 */
public class MediaDataUtils {

	public static class VideoPicture {
		/**
		 * A new picture with its own copy of the pixels and metadata.
		 */
		public static IVideoPicture copy(final IVideoPicture $source) {
			final IVideoPicture copy = IVideoPicture.make($source.getPixelType(), $source.getWidth(), $source.getHeight());
			copy.copy($source);
			return copy;
		}
	}
}
