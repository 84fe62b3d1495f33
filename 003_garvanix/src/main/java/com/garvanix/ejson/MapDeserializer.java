package com.garvanix.ejson;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.reflect.EasyConverter;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reads a JSON object into a map of the class (an interface gets LinkedHashMap or TreeMap); item types are the key
 * and value classes (a leading Map.Entry class, as in XMLMapping item types, is skipped).
 */
public class MapDeserializer extends AbstractDeserializer<Map> {

	public Map deserialize(EJsonReader is, Class cls) {
		return deserialize(is, cls, String.class, Object.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map deserialize(EJsonReader is, Class cls, Class... itemTypes) {
		int k0 = itemTypes != null && itemTypes.length > 2 && Map.Entry.class.isAssignableFrom(itemTypes[0]) ? 1 : 0;
		Class kt = itemTypes != null && itemTypes.length > k0 ? itemTypes[k0] : String.class;
		Class vt = itemTypes != null && itemTypes.length > k0 + 1 ? itemTypes[k0 + 1] : Object.class;
		is.match('{');
		String key = is.skip('}') ? null : is.readKey();
		if (EJsonReader.REF.equals(key)) {
			return (Map) is.readRef();
		}
		Map m;
		try {
			m = cls.isInterface() || Modifier.isAbstract(cls.getModifiers()) ? SortedMap.class.isAssignableFrom(cls) ? new TreeMap()
					: new LinkedHashMap() : (Map) cls.newInstance();
		} catch (Exception e) {
			throw new EJSONDeserializeException("can't create " + cls.getName(), e);
		}
		is.addRef(m);
		while (key != null) {
			Object k;
			try {
				k = kt == String.class || kt == Object.class ? key : EasyConverter.getDefaultInstance().convertString(kt, key);
			} catch (ConvertException e) {
				throw is.error(e.getMessage());
			}
			m.put(k, is.read(vt));
			if (is.skip(',')) {
				key = is.readKey();
			} else {
				is.match('}');
				key = null;
			}
		}
		return m;
	}
}
