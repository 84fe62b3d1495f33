/*
 * Turns a map into a JSON object. The map is numbered in refMap first, so a map met again becomes
 * a back reference. Each key is then turned to text and quoted, and each value goes through the
 * manager with the same refMap.
 */
package com.garvanix.ejson;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.reflect.EasyConverter;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes a map as a JSON object whose member names are the text forms of the keys.
 */
public class MapSerializer extends AbstractSerializer<Map> {

	@Override
	public String serialize(Map t, IdentityHashMap<Object, Integer> refMap) {
		String ref = ObjectSerializer.reference(t, refMap);
		if (ref != null) {
			return ref;
		}
		StringBuilder sb = new StringBuilder("{");
		for (Object o : t.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// A length above 1 means something follows the '{', so the entry needs a comma before
			// it.
			if (sb.length() > 1) {
				sb.append(',');
			}
			try {
				sb.append(StringSerializer.quote(EasyConverter.getDefaultInstance().restoreString(e.getKey())));
			} catch (ConvertException ex) {
				throw new EJSONSerializeException(ex);
			}
			sb.append(':').append(manager.serialize(e.getValue(), refMap));
		}
		return sb.append('}').toString();
	}
}
