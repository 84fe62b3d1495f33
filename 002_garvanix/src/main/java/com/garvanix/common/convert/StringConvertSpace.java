/*
 * Maps target classes to String converters: the constructor registers Date, Long and long,
 * register replaces any earlier converter for a class, and getConverter looks up a class and then
 * its superclasses.
 */
package com.garvanix.common.convert;

import com.garvanix.common.convert.basic.StringDateConverter;
import com.garvanix.common.convert.basic.StringLongConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The String converters by target type.
 */
public class StringConvertSpace {
	protected Map<Class, IConverter<String, ?, ?>> converters = new HashMap<Class, IConverter<String, ?, ?>>();

	public StringConvertSpace() {
		register(Date.class, new StringDateConverter());
		register(Long.class, new StringLongConverter());
		register(long.class, new StringLongConverter());
	}

	public void register(Class type, IConverter<String, ?, ?> converter) {
		converters.put(type, converter);
	}

	public IConverter<String, ?, ?> getConverter(Class type) {
		// Walks superclasses only, not interfaces, so java.sql.Timestamp gets the Date converter,
		// while a primitive such as long matches only its own entry.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			IConverter<String, ?, ?> cv = converters.get(c);
			if (cv != null) {
				return cv;
			}
		}
		return null;
	}
}
