/*
 * Reads a JSON array, or an object holding only a reference key, into an array of the requested
 * class's component type.
 */
package com.garvanix.ejson;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array into an array of the class's component type.
 */
public class ArrayDeserializer extends AbstractDeserializer<Object> {

	public Object deserialize(EJsonReader is, Class cls) {
		if (is.skip('{')) {
			if (!EJsonReader.REF.equals(is.readKey())) {
				throw is.error("expected an array");
			}
			return is.readRef();
		}
		is.match('[');
		// The reference slot is reserved before the items are read, so the numbering follows the
		// order in which arrays open. It is filled at the end, once the size is known.
		int ref = is.addRef(null);
		Class ct = cls.isArray() ? cls.getComponentType() : Object.class;
		List<Object> items = new ArrayList<Object>();
		if (!is.skip(']')) {
			do {
				items.add(is.read(ct));
			} while (is.skip(','));
			is.match(']');
		}
		Object rt = Array.newInstance(ct, items.size());
		for (int i = 0; i < items.size(); i++) {
			// Array.set rejects null for primitive arrays, so null items are skipped there and
			// stay 0 or false.
			if (items.get(i) != null || !ct.isPrimitive()) {
				Array.set(rt, i, items.get(i));
			}
		}
		is.setRef(ref, rt);
		return rt;
	}
}
