package com.obmevan.share.media.commons;

import java.util.Set;

/**
 * The kinds of media that travel between processors, and the packets they travel in.
 */
public interface MediaData {

	enum TYPE {
		VIDEO_PICTURE, BUFFERED_IMAGE
	}

	/**
	 * One piece of media, stamped in nanoseconds since the session started, with the ids of the
	 * sources it came from.
	 */
	interface Packet<T> {
		T content();

		long timestampInNs();

		Set<String> sourceIDS();

		interface Video {
			interface AWTBufferedImage extends Packet<java.awt.image.BufferedImage> {
			}
		}
	}
}
