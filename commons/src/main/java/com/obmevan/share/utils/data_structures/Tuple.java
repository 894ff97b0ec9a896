/*
 * Holds an immutable pair of values of any two types. A pair is built only through make and read
 * through first and second.
 */
package com.obmevan.share.utils.data_structures;

public final class Tuple {

	private Tuple() {
	}

	public static final class TwoTuple<A, B> {
		private final A _first;
		private final B _second;

		/**
		 * Private, so make is the only way to build a pair.
		 */
		private TwoTuple(final A $first, final B $second) {
			_first = $first;
			_second = $second;
		}

		public static <A, B> TwoTuple<A, B> make(final A $first, final B $second) {
			return new TwoTuple<>($first, $second);
		}

		public A first() {
			return _first;
		}

		public B second() {
			return _second;
		}
	}
}
