package com.obmevan.cattura_commons.utilities.validators;

public final class NumericalValidator {

	private NumericalValidator() {
	}

	/**
	 * The value, raised to the lower bound when it is below it.
	 */
	public static double returnWithinLowerBound(final double $value, final double $lowerBound) {
		return Math.max($value, $lowerBound);
	}
}
