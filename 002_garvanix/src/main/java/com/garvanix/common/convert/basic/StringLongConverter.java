/*
 * Converts between text and Long. The format is a radix passed to Long.parseLong and
 * Long.toString, except for the marker IPV4, which reads and writes four dotted bytes packed into
 * the low 32 bits. parseFormat turns the format text into that Integer, so "16" selects hex and
 * "-100" selects IPV4.
 */
package com.garvanix.common.convert.basic;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.SimpleConverter;

/**
 * String and Long. The format is a radix (10 by default); {@link #IPV4} reads and writes a dotted IPv4 address.
 */
public class StringLongConverter extends SimpleConverter<String, Long, Integer> {
	/**
	 * Negative, so it cannot be mistaken for a real radix.
	 */
	public static final int IPV4 = -100;

	public Long convert(String source, Integer format) throws ConvertException {
		if (source == null || source.trim().length() == 0) {
			return null;
		}
		String s = source.trim();
		try {
			if (format != null && format.intValue() == IPV4) {
				String[] ps = s.split("\\.");
				if (ps.length != 4) {
					throw new ConvertException("not an IPv4 address: " + s);
				}
				long v = 0;
				for (String p : ps) {
					int b = Integer.parseInt(p);
					if (b < 0 || b > 255) {
						throw new ConvertException("not an IPv4 address: " + s);
					}
					v = (v << 8) | b;
				}
				return v;
			}
			// A radix outside 2 to 36 makes parseLong throw, which is reported as not a number.
			return Long.valueOf(Long.parseLong(s, format == null ? 10 : format.intValue()));
		} catch (NumberFormatException e) {
			throw new ConvertException("not a number: " + s, e);
		}
	}

	public String restore(Long value, Integer format) throws ConvertException {
		if (value == null) {
			return null;
		}
		long v = value.longValue();
		if (format != null && format.intValue() == IPV4) {
			// Only the low 32 bits are written; higher bits are dropped by the byte masks.
			return ((v >> 24) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 8) & 0xff) + "." + (v & 0xff);
		}
		// Long.toString falls back to radix 10 when the radix is out of range.
		return Long.toString(v, format == null ? 10 : format.intValue());
	}

	@Override
	public Integer parseFormat(String format) throws ConvertException {
		if (format == null || format.length() == 0) {
			return null;
		}
		try {
			// Trimmed, so " 16 " is accepted.
			return Integer.valueOf(format.trim());
		} catch (NumberFormatException e) {
			throw new ConvertException("bad radix: " + format, e);
		}
	}
}
