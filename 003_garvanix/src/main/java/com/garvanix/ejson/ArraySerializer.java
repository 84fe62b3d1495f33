/*
 * Writes an array of objects or primitives as a JSON array, each element through the manager. If
 * ObjectSerializer.reference returns a string for this array, that string is written instead.
 */
package com.garvanix.ejson;

import java.lang.reflect.Array;
import java.util.IdentityHashMap;

/**
 * Writes an array (of objects or primitives) as a JSON array.
 */
public class ArraySerializer extends AbstractSerializer<Object> {

	@Override
	public String serialize(Object t, IdentityHashMap<Object, Integer> refMap) {
		String ref = ObjectSerializer.reference(t, refMap);
		if (ref != null) {
			return ref;
		}
		StringBuilder sb = new StringBuilder("[");
		int n = Array.getLength(t);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(manager.serialize(Array.get(t, i), refMap));
		}
		return sb.append(']').toString();
	}
}
