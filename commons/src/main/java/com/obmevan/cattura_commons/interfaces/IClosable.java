/*
 * A type that can be closed, with no checked exception declared.
 */
package com.obmevan.cattura_commons.interfaces;

public interface IClosable {
	void close();
}
