/*
 * Converts between values and strings for the index. restore first unwraps any value that has a
 * public no-arg toJdbc method and then stringifies the result through EasyConverter, while convert
 * parses strings back into Date values. The format arguments are taken but not read in these
 * methods.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.SimpleConverter;
import com.garvanix.common.convert.basic.StringDateConverter;
import com.garvanix.common.reflect.EasyConverter;

import java.text.DateFormat;
import java.util.Date;

public class OracleJdbcConverter extends SimpleConverter<String, Object, String> {

	public final static String ORACLE_TIMESTAMP = "oracle_timestamp";
	static public String defaultFormat = ORACLE_TIMESTAMP;
	String format = defaultFormat;
	/**
	 * Both convert overloads parse dates with this pattern, which comes from a
	 * StringDateConverter.
	 */
	DateFormat dateFormat = new StringDateConverter().getFormat();

	public String restore(Object source, String format) throws ConvertException {

		if (source == null)
			return "_null";
		try {
			// getMethod throws NoSuchMethodException when there is no toJdbc, so the catch below
			// keeps such values unchanged. Any other failure is wrapped in a ConvertException.
			if (source.getClass().getMethod("toJdbc") != null)
				source = source.getClass().getMethod("toJdbc").invoke(source);

		} catch (NoSuchMethodException e) {
			// a plain value has no toJdbc(): it is restored as it is
		} catch (Throwable e) {
			throw new ConvertException(e);
		}
		return EasyConverter.getDefaultInstance().restoreString(source);
	}

	/**
	 * Although it is called on an instance, it writes the static field, so it changes the default
	 * for every instance.
	 */
	public void setDefaultFormat(String defaultFormat) {
		OracleJdbcConverter.defaultFormat = defaultFormat;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public OracleJdbcConverter() {
	}

	@Override
	public String restore(Object source) throws ConvertException {
		return restore(source, defaultFormat);
	}

	public Object convert(String target, String format) throws ConvertException {
		return EasyConverter.getDefaultInstance().convertString(Date.class, target, dateFormat);
	}

	public Object convert(String target) throws ConvertException {
		// A null string gives null here; the two-argument overload does no such check itself.
		if (target == null)
			return null;
		return convert(target, defaultFormat);
	}
}
