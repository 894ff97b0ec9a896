/*
 * Hands out the one shared raw no-op callback, cast to whatever type the caller needs.
 */
package com.obmevan.share.utils;

import com.obmevan.share.utils.interfaces.Callback;

public final class Callbacks {

	private Callbacks() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Callback<T> noop() {
		return Callback.noop;
	}
}
