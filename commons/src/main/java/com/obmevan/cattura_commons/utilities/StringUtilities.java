package com.obmevan.cattura_commons.utilities;

public class StringUtilities {

	/**
	 * A file and folder safe ID: every character but letters, digits, "_" and "-" becomes "_",
	 * so "My Talk" gives "My_Talk"; null stays null.
	 */
	public static String createSafeID(final String $value) {
		// Different values can give the same ID: "a b" and "a.b" both give "a_b".
		return $value == null ? null : $value.replaceAll("[^A-Za-z0-9_-]", "_");
	}
}
