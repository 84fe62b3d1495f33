package com.garvanix.ejson;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.reflect.EasyConverter;

import java.util.Calendar;
import java.util.Date;

/**
 * Reads numbers, booleans, characters, dates (milliseconds or text), locales, time zones and classes; a quoted
 * value is converted from its text.
 */
public class SimpleDeserializer extends AbstractDeserializer<Object> {

	public Object deserialize(EJsonReader is, Class cls) {
		String s = is.readNextQuoteString();
		try {
			if (s != null && (Date.class.isAssignableFrom(cls) || Calendar.class.isAssignableFrom(cls)) && s.matches("-?\\d+")) {
				Date d = new Date(Long.parseLong(s));
				if (Calendar.class.isAssignableFrom(cls)) {
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					return c;
				}
				return cls == Date.class ? d : cls.getConstructor(long.class).newInstance(d.getTime());
			}
			return EasyConverter.getDefaultInstance().convertString(cls, s);
		} catch (ConvertException e) {
			throw is.error(e.getMessage());
		} catch (Exception e) {
			throw new EJSONDeserializeException(e);
		}
	}
}
