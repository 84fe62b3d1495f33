/*
 * Writes a collection as a JSON array in its iteration order, each item through the manager, or as
 * the reference string when one is returned.
 */
package com.garvanix.ejson;

import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * Writes a collection as a JSON array.
 */
public class CollectionSerializer extends AbstractSerializer<Collection> {

	@Override
	public String serialize(Collection t, IdentityHashMap<Object, Integer> refMap) {
		String ref = ObjectSerializer.reference(t, refMap);
		if (ref != null) {
			return ref;
		}
		StringBuilder sb = new StringBuilder("[");
		for (Object o : t) {
			// Any length past the opening bracket means an item is already written, so a comma
			// goes before every item but the first.
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(manager.serialize(o, refMap));
		}
		return sb.append(']').toString();
	}
}
