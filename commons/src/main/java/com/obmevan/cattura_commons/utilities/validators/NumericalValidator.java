package com.obmevan.cattura_commons.utilities.validators;

public final class NumericalValidator {

	private NumericalValidator() {
	}

	/**
	 * True when every value is above 0.
	 */
	public static boolean isPositive(final int... $values) {
		// With no values at all, this gives true.
		return java.util.Arrays.stream($values).allMatch($value -> $value > 0);
	}

	/**
	 * The value, raised to the lower bound when it is below it.
	 */
	public static double returnWithinLowerBound(final double $value, final double $lowerBound) {
		// A NaN value stays NaN.
		return Math.max($value, $lowerBound);
	}
}
