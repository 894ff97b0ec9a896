package com.obmevan.share.utils.bytes;

import com.google.common.base.Optional;

public final class Convert {

	private Convert() {
	}

	/**
	 * Little-endian 16-bit samples; absent for null or an odd number of bytes.
	 */
	public static Optional<short[]> toShortArray(final byte[] $bytes) {
		// Bytes 0x01 0x00 0x02 0x00 give samples 1 and 2.
		return $bytes == null || $bytes.length % 2 != 0 ? Optional.absent() : Optional.of(PrimitiveUtils.toShortArr($bytes, false));
	}
}
