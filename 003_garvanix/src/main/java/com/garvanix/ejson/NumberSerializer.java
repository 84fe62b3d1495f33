/*
 * Writes any value as its toString() text with no quotes; the reference map is unused, and null
 * input throws NullPointerException.
 */
package com.garvanix.ejson;

import java.util.IdentityHashMap;

public class NumberSerializer extends AbstractSerializer<Object> {

	/**
	 * @see com.garvanix.ejson.IEJsonSerializer#serialize(java.lang.Object,
	 *      java.util.IdentityHashMap)
	 */
	@Override
	public String serialize(Object t, IdentityHashMap<Object, Integer> refMap) {
		return t.toString();
	}

}
