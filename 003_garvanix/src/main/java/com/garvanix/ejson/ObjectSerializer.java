package com.garvanix.ejson;

import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.IMember;

import java.util.IdentityHashMap;

/**
 * Writes a bean as a JSON object of its readable properties, leaving out those marked {@link EJsonIgnore}. An
 * object, map, collection or array met again is written as <code>{"$ref":n}</code>.
 */
public class ObjectSerializer extends AbstractSerializer<Object> {

	/**
	 * Numbers an object the first time it is written.
	 * @return its back reference when it was written before, else null
	 */
	public static String reference(Object o, IdentityHashMap<Object, Integer> refMap) {
		Integer n = refMap.get(o);
		if (n != null) {
			return "{\"" + EJsonReader.REF + "\":" + n + "}";
		}
		refMap.put(o, refMap.size());
		return null;
	}

	@Override
	public String serialize(Object t, IdentityHashMap<Object, Integer> refMap) {
		if (t == null) {
			return "null";
		}
		String ref = reference(t, refMap);
		if (ref != null) {
			return ref;
		}
		StringBuilder sb = new StringBuilder("{");
		for (Object p : ClassInfoPool.getDafault().getClassInfo(t.getClass()).getProperties()) {
			IMember m = (IMember) p;
			if (m.getAnnotation(EJsonIgnore.class) != null) {
				continue;
			}
			Object v;
			try {
				v = m.getValue(t);
			} catch (Exception e) {
				throw new EJSONSerializeException("can't read " + m, e);
			}
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(StringSerializer.quote(m.getName())).append(':').append(manager.serialize(v, refMap));
		}
		return sb.append('}').toString();
	}
}
