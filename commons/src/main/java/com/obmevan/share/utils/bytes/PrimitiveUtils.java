package com.obmevan.share.utils.bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PrimitiveUtils {

	private PrimitiveUtils() {
	}

	/**
	 * Swaps the bytes of each 16-bit sample among the first {@code $length} bytes, in place.
	 */
	public static void toOppositeEndianness(final byte[] $data, final int $length) {
		// A trailing odd byte is skipped: length 5 swaps bytes 0-1 and 2-3 only.
		for (int i = 0; i + 1 < $length; i += 2) {
			final byte first = $data[i];
			$data[i] = $data[i + 1];
			$data[i + 1] = first;
		}
	}

	/**
	 * 16-bit samples from bytes in the given byte order.
	 */
	public static short[] toShortArr(final byte[] $data, final boolean $bigEndian) {
		// A trailing odd byte is dropped: 5 bytes give 2 shorts.
		final short[] shorts = new short[$data.length / 2];
		ByteBuffer.wrap($data).order($bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
		return shorts;
	}

	public static byte[] deepCopy(final byte[] $data) {
		return $data == null ? null : $data.clone();
	}
}
