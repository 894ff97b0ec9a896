package com.obmevan.cattura_commons.vos.data_structures;

/**
 * Shared by counting its holders: the creator holds the first count, a receiver that keeps it
 * increments, and each holder decrements when done.
 *
 * @param <T> what is shared
 */
public interface RefCounted<T> {

	/**
	 * @return the count after this holder was added
	 */
	int increment();

	/**
	 * @return the count after this holder left
	 */
	int decrement();
}
