package com.obmevan.share.utils.validate;

public final class Validate {

	private Validate() {
	}

	/**
	 * True when the array is there and none of its values is null or an empty string.
	 */
	public static boolean isValid(final Object... $values) {
		// assureValid passes its value as a single element. A null value there gives false rather
		// than a null array.
		if ($values == null)
			return false;
		for (final Object value : $values)
			if (value == null || "".equals(value))
				return false;
		return true;
	}

	public static <T> T assureValid(final T $value, final T $fallback) {
		return isValid($value) ? $value : $fallback;
	}
}
