/*
 * Turns a JSON object into a bean. After the '{', the first key decides the path: a $ref key gives
 * back an object read earlier, and any other key leads to a new instance made through the
 * no-argument constructor. Each member is read with its property's type and item types, or
 * skipped. An untyped target is routed by its next character to the map, list, string, null,
 * boolean or number reading.
 */
package com.garvanix.ejson;

import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.IMember;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads a JSON object into a bean of the class through its writable properties (unknown members and those marked
 * {@link EJsonIgnore} are skipped). For Object, an interface or an abstract class the value keeps its own form:
 * String, Integer/Long/Double, Boolean, ArrayList or LinkedHashMap.
 */
public class ObjectDeserializer extends AbstractDeserializer<Object> {

	@SuppressWarnings("unchecked")
	public Object deserialize(EJsonReader is, Class cls) {
		if (cls == null || cls.isInterface() || Modifier.isAbstract(cls.getModifiers()) || cls == Object.class) {
			return readUntyped(is);
		}
		is.match('{');
		String key = is.skip('}') ? null : is.readKey();
		if (EJsonReader.REF.equals(key)) {
			return is.readRef();
		}
		Object o;
		try {
			Constructor c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			o = c.newInstance();
		} catch (Exception e) {
			throw new EJSONDeserializeException("can't create " + cls.getName(), e);
		}
		// The bean is numbered before its members are read, the same order in which
		// ObjectSerializer numbers objects. A nested {"$ref":n} that points back to this bean
		// therefore finds it.
		is.addRef(o);
		ClassInfo ci = ClassInfoPool.getDafault().getClassInfo(cls);
		while (key != null) {
			IMember m = ci.getProperty(key);
			if (m == null || m.isReadOnly() || m.getAnnotation(EJsonIgnore.class) != null) {
				is.skipValue();
			} else {
				Object v = is.read(m.getType(), m.getItemTypes());
				// A null for a primitive property is dropped, so the field keeps its default
				// value.
				if (v != null || !m.getType().isPrimitive()) {
					try {
						m.setValue(o, v);
					} catch (Exception e) {
						throw new EJSONDeserializeException("can't set " + m, e);
					}
				}
			}
			if (is.skip(',')) {
				key = is.readKey();
			} else {
				is.match('}');
				key = null;
			}
		}
		return o;
	}

	Object readUntyped(EJsonReader is) {
		int c = is.peek();
		if (c == '{') {
			return manager.getDeserializer(LinkedHashMap.class).deserialize(is, LinkedHashMap.class, String.class, Object.class);
		}
		if (c == '[') {
			return manager.getDeserializer(ArrayList.class).deserialize(is, ArrayList.class, Object.class);
		}
		if (c == '"' || c == '\'') {
			return is.readNextQuoteString();
		}
		if (is.readNull()) {
			return null;
		}
		String t = is.readToken();
		if (t.equals("true") || t.equals("false")) {
			return Boolean.valueOf(t);
		}
		try {
			if (t.indexOf('.') >= 0 || t.indexOf('e') >= 0 || t.indexOf('E') >= 0) {
				return Double.valueOf(t);
			}
			long l = Long.parseLong(t);
			// For example, "123" fits an int and gives Integer 123, while "3000000000" changes
			// under the int cast and stays a Long.
			return l == (int) l ? Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		} catch (NumberFormatException e) {
			// A token too large for a long, such as a 20-digit number, falls back to BigDecimal.
			try {
				return new BigDecimal(t);
			} catch (NumberFormatException e1) {
				throw is.error("not a value: " + t);
			}
		}
	}
}
