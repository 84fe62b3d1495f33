/*
 * Converts between text and Date. With no format, convert trims the text and tries the ACCEPTED
 * patterns in order, while restore writes DEFAULT_FORMAT with milliseconds. parseFormat turns a
 * pattern text into a SimpleDateFormat, or null when empty, which sends the caller back to the
 * defaults.
 */
package com.garvanix.common.convert.basic;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.SimpleConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String and Date; the default text (yyyy-MM-dd HH:mm:ss.SSS) sorts in time order.
 */
public class StringDateConverter extends SimpleConverter<String, Date, DateFormat> {
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Tried in order, most precise first; the first pattern that parses wins.
	 */
	static final String[] ACCEPTED = { DEFAULT_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public DateFormat getFormat() {
		// A new instance per call, so no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat(DEFAULT_FORMAT);
	}

	public Date convert(String source, DateFormat format) throws ConvertException {
		// Null or blank text gives null rather than an error.
		if (source == null || source.trim().length() == 0) {
			return null;
		}
		String s = source.trim();
		if (format != null) {
			try {
				return format.parse(s);
			} catch (ParseException e) {
				throw new ConvertException("not a date: " + s, e);
			}
		}
		for (String f : ACCEPTED) {
			SimpleDateFormat sf = new SimpleDateFormat(f);
			// Strict parsing, so out-of-range fields such as month 13 fail and the next pattern is
			// tried.
			sf.setLenient(false);
			try {
				return sf.parse(s);
			} catch (ParseException e) {
				// try the next one
			}
		}
		throw new ConvertException("not a date: " + s);
	}

	public String restore(Date value, DateFormat format) throws ConvertException {
		if (value == null) {
			return null;
		}
		return (format == null ? getFormat() : format).format(value);
	}

	@Override
	public DateFormat parseFormat(String format) throws ConvertException {
		// An empty pattern gives null, which makes convert try every accepted pattern.
		if (format == null || format.length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(format);
		} catch (IllegalArgumentException e) {
			throw new ConvertException("bad date format: " + format, e);
		}
	}
}
