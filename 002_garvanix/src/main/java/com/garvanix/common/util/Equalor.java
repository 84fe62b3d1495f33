package com.garvanix.common.util;

/**
 * Equality of the objects of one type, registered in an {@link EqualUtil}.
 */
public interface Equalor {

	boolean equals(Object a, Object b);

	/**
	 * A looser test (same identity); by default the same as {@link #equals(Object, Object)}.
	 */
	default boolean weakEquals(Object a, Object b) {
		return equals(a, b);
	}
}
