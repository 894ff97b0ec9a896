package com.obmevan.share.media.commons;

/**
 * Media as plain arrays.
 */
public interface PrimitiveStruct {

	interface Chunk {
		/**
		 * Bytes of which the first {@code length} hold the media.
		 */
		class ByteArr {
			public final byte[] data;
			public final int length;

			public ByteArr(final byte[] $data, final int $length) {
				data = $data;
				length = $length;
			}
		}
	}
}
