/*
 * Turns a value into a quoted JSON string literal: a CharSequence is quoted as it is, any other
 * value first goes through restoreString of the default EasyConverter, and a failed conversion
 * becomes an EJSONSerializeException.
 */
package com.garvanix.ejson;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.reflect.EasyConverter;

import java.util.IdentityHashMap;

/**
 * Writes strings, characters and the values with a text form (locales, time zones, classes) as JSON strings.
 */
public class StringSerializer extends AbstractSerializer<Object> {

	@Override
	public String serialize(Object t, IdentityHashMap<Object, Integer> refMap) {
		try {
			return quote(t instanceof CharSequence ? t.toString() : EasyConverter.getDefaultInstance().restoreString(t));
		} catch (ConvertException e) {
			throw new EJSONSerializeException(e);
		}
	}

	public static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '/':
				// A slash is escaped only right after '<', so "</b" is written as "<\/b" while
				// "a/b" stays unchanged.
				sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
