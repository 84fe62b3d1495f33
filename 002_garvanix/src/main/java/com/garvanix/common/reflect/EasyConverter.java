/*
 * Converts between strings and simple Java types and between number types, with an optional
 * format. convertString parses text, restoreString writes text, and convert chooses between them
 * and convertNumber; setProperty and getConverter build on these. Types beyond the built-in ones
 * go through converters registered in the StringConvertSpace, which is consulted last when parsing
 * and just before toString when writing.
 */
package com.garvanix.common.reflect;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.IConverter;
import com.garvanix.common.convert.SimpleConverter;
import com.garvanix.common.convert.StringConvertSpace;
import com.garvanix.common.convert.basic.StringDateConverter;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts values to and from their text form and between simple types.
 * A format is a pattern (SimpleDateFormat for dates, DecimalFormat for numbers) or a DateFormat/NumberFormat.
 */
public class EasyConverter {
	public static EasyConverter defaultInstance = new EasyConverter();

	protected StringConvertSpace stringConvertSpace = new StringConvertSpace();

	public static EasyConverter getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * @return the String converters by target type, where more can be registered
	 */
	public StringConvertSpace getStringConvertSpace() {
		return stringConvertSpace;
	}

	/**
	 * @return true for the types with a one-string form: primitives and their wrappers, strings, numbers, dates,
	 *         calendars, enums, locales, time zones and classes, and the types with a registered String converter
	 */
	public boolean canConvertToSimpleString(Class type) {
		if (type == null) {
			return false;
		}
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type)
				|| Calendar.class.isAssignableFrom(type) || type.isEnum() || type == Locale.class
				|| TimeZone.class.isAssignableFrom(type) || type == Class.class || type == StringBuilder.class
				|| type == StringBuffer.class || stringConvertSpace.getConverter(type) != null;
	}

	public Object convertString(Class type, String s) throws ConvertException {
		return convertString(type, s, null);
	}

	/**
	 * @param format null, a pattern String or a DateFormat/NumberFormat
	 */
	@SuppressWarnings("unchecked")
	public Object convertString(Class type, String s, Object format) throws ConvertException {
		// String, Object and CharSequence targets get the text back unchanged, even when it is
		// null or blank.
		if (type == String.class || type == Object.class || type == CharSequence.class) {
			return s;
		}
		// Null or blank text gives null, or the zero value for a primitive target; for example, "
		// " to int gives 0. Blank text still counts for char, so " " to char gives a space.
		if (s == null || (s.trim().length() == 0 && type != Character.class && type != char.class)) {
			return type.isPrimitive() ? primitiveDefault(type) : null;
		}
		String t = s.trim();
		try {
			if (type == int.class || type == Integer.class) {
				// Numbers go through parseNumber and are then narrowed with the usual Java
				// conversion, so "3.9" to int gives 3 and "300" to byte gives 44.
				return Integer.valueOf(parseNumber(t, format).intValue());
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(parseNumber(t, format).longValue());
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(parseNumber(t, format).doubleValue());
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(parseNumber(t, format).floatValue());
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(parseNumber(t, format).shortValue());
			}
			if (type == byte.class || type == Byte.class) {
				return Byte.valueOf(parseNumber(t, format).byteValue());
			}
			if (type == boolean.class || type == Boolean.class) {
				// Booleans accept true, yes or 1 and false, no or 0, with the words compared
				// case-insensitively; anything else, such as "on", throws.
				if (t.equalsIgnoreCase("true") || t.equals("1") || t.equalsIgnoreCase("yes")) {
					return Boolean.TRUE;
				}
				if (t.equalsIgnoreCase("false") || t.equals("0") || t.equalsIgnoreCase("no")) {
					return Boolean.FALSE;
				}
				throw new ConvertException("not a boolean: " + s);
			}
			if (type == char.class || type == Character.class) {
				// Uses the untrimmed text, so a leading space is kept as the character.
				return Character.valueOf(s.charAt(0));
			}
			if (type == BigDecimal.class) {
				return format == null ? new BigDecimal(t) : new BigDecimal(parseNumber(t, format).toString());
			}
			if (type == BigInteger.class) {
				return new BigInteger(t);
			}
			if (type == StringBuilder.class) {
				return new StringBuilder(s);
			}
			if (type == StringBuffer.class) {
				return new StringBuffer(s);
			}
			if (type.isEnum()) {
				return Enum.valueOf(type, t);
			}
			if (type == Locale.class) {
				String[] ps = t.split("[_-]", 3);
				// The text is split on underscore or hyphen into at most three parts; for example,
				// "en-US" gives language en and country US, and a third part becomes the variant.
				return ps.length == 1 ? new Locale(ps[0]) : ps.length == 2 ? new Locale(ps[0], ps[1]) : new Locale(ps[0], ps[1], ps[2]);
			}
			if (TimeZone.class.isAssignableFrom(type)) {
				return TimeZone.getTimeZone(t);
			}
			if (type == Class.class) {
				// Classes load through the thread's context class loader when one is set,
				// otherwise through this class's loader, and are initialised on load.
				return Class.forName(t, true, Thread.currentThread().getContextClassLoader() == null ? getClass().getClassLoader() : Thread.currentThread().getContextClassLoader());
			}
			if (Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type)) {
				Date d = parseDate(t, format);
				// Calendar targets always get a GregorianCalendar set to the parsed time, whatever
				// Calendar subclass was asked for.
				if (Calendar.class.isAssignableFrom(type)) {
					Calendar c = new GregorianCalendar();
					c.setTime(d);
					return c;
				}
				if (type == Date.class) {
					return d;
				}
				// Other Date subclasses, such as java.sql.Timestamp, are built through a public
				// constructor taking epoch milliseconds; a subclass without one fails and is
				// reported as a ConvertException.
				return type.getConstructor(long.class).newInstance(Long.valueOf(d.getTime()));
			}
			IConverter cv = stringConvertSpace.getConverter(type);
			if (cv != null) {
				return format == null ? cv.convert(s) : cv.convert(s, format instanceof String ? cv.parseFormat((String) format) : format);
			}
		} catch (ConvertException e) {
			// A ConvertException is rethrown as it is, so its message is not wrapped twice. Any
			// other failure, such as a NumberFormatException, becomes a ConvertException naming
			// the text and the target type.
			throw e;
		} catch (Exception e) {
			throw new ConvertException("can't convert \"" + s + "\" to " + type.getName() + ": " + e.getMessage(), e);
		}
		throw new ConvertException("no conversion from String to " + type.getName());
	}

	private Number parseNumber(String s, Object format) throws ParseException {
		if (format == null || (format instanceof String && ((String) format).length() == 0)) {
			// Without a format, the text is parsed exactly: a dot or exponent gives a BigDecimal,
			// otherwise a BigInteger. So "1e3" is 1000 and "12" is 12, while text such as "1,000"
			// fails.
			if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
				return new BigDecimal(s);
			}
			return new BigInteger(s);
		}
		NumberFormat nf = format instanceof NumberFormat ? (NumberFormat) format : new DecimalFormat(format.toString());
		// A pattern string becomes a new DecimalFormat on each call. NumberFormat.parse stops at
		// the first character it cannot use, so trailing text is ignored.
		return nf.parse(s);
	}

	private Date parseDate(String s, Object format) throws ConvertException {
		if (format instanceof DateFormat) {
			try {
				return ((DateFormat) format).parse(s);
			} catch (ParseException e) {
				throw new ConvertException("not a date: " + s, e);
			}
		}
		if (format instanceof String && ((String) format).length() > 0) {
			try {
				return new SimpleDateFormat((String) format).parse(s);
			} catch (ParseException e) {
				throw new ConvertException("not a date: " + s + " (" + format + ")", e);
			}
		}
		// Without a format, nine or more digits, optionally negative, are read as epoch
		// milliseconds; for example, "123456789" means that many milliseconds after the epoch.
		// Shorter digit strings go to StringDateConverter.
		if (s.matches("-?\\d{9,}")) {
			return new Date(Long.parseLong(s));
		}
		return new StringDateConverter().convert(s);
	}

	private static Object primitiveDefault(Class type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == char.class) {
			return Character.valueOf((char) 0);
		}
		// Numeric primitives get the zero of their own type by passing Integer 0 through
		// convertNumber.
		return convertNumber(Integer.valueOf(0), type);
	}

	public String restoreString(Object value) throws ConvertException {
		return restoreString(value, null);
	}

	/**
	 * @return the text form of the value; null for null
	 */
	public String restoreString(Object value, Object format) throws ConvertException {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		// An empty pattern string counts as no format, as it does in parseNumber and parseDate.
		boolean hasFormat = format != null && !(format instanceof String && ((String) format).length() == 0);
		if (value instanceof Calendar) {
			// Calendars are written as their time, so they follow the date rules below.
			value = ((Calendar) value).getTime();
		}
		if (value instanceof Date) {
			if (!hasFormat) {
				return new StringDateConverter().restore((Date) value);
			}
			DateFormat df = format instanceof DateFormat ? (DateFormat) format : new SimpleDateFormat(format.toString());
			return df.format((Date) value);
		}
		if (value instanceof Number && hasFormat) {
			NumberFormat nf = format instanceof NumberFormat ? (NumberFormat) format : new DecimalFormat(format.toString());
			return nf.format(value);
		}
		// toPlainString writes a value such as 1E+3 as 1000, which parseNumber reads back as a
		// BigInteger.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Enum) {
			return ((Enum) value).name();
		}
		if (value instanceof Class) {
			return ((Class) value).getName();
		}
		if (value instanceof TimeZone) {
			return ((TimeZone) value).getID();
		}
		IConverter cv = stringConvertSpace.getConverter(value.getClass());
		// Numbers skip the registered converter, so a number without a format falls through to its
		// plain toString.
		if (cv != null && !(value instanceof Number)) {
			return (String) (hasFormat ? cv.restore(value, format instanceof String ? cv.parseFormat((String) format) : format) : cv.restore(value));
		}
		return value.toString();
	}

	public Object convert(Object value, Class type) throws ConvertException {
		return convert(value, type, null);
	}

	/**
	 * Converts a value to a type: strings are parsed, values are written as strings when a String is wanted,
	 * numbers are converted between number types.
	 */
	public Object convert(Object value, Class type, Object format) throws ConvertException {
		if (type == null) {
			return value;
		}
		if (value == null) {
			return type.isPrimitive() ? primitiveDefault(type) : null;
		}
		// Primitive targets are compared through their wrapper, so an Integer already satisfies
		// int.
		Class wrapped = wrap(type);
		if (wrapped.isInstance(value) && (format == null || !(value instanceof String))) {
			return value;
		}
		if (value instanceof String) {
			return convertString(type, (String) value, format);
		}
		if (type == String.class) {
			return restoreString(value, format);
		}
		// Number-to-number conversion uses convertNumber's narrowing; for example, Double 2.7 to
		// int gives 2.
		if (value instanceof Number && Number.class.isAssignableFrom(wrapped)) {
			return convertNumber((Number) value, wrapped);
		}
		if (value instanceof Date && Date.class.isAssignableFrom(type)) {
			// A Date wanted as another Date type goes through its millisecond count as text, which
			// parseDate reads as epoch milliseconds when it has nine or more digits.
			return convertString(type, Long.toString(((Date) value).getTime()), null);
		}
		// Everything else is written to text and parsed as the target type; for example, a
		// Calendar wanted as a Date goes through its text form.
		return convertString(type, restoreString(value), format);
	}

	private static Object convertNumber(Number n, Class type) {
		Class t = wrap(type);
		if (t == Integer.class) {
			return Integer.valueOf(n.intValue());
		}
		if (t == Long.class) {
			return Long.valueOf(n.longValue());
		}
		if (t == Double.class) {
			return Double.valueOf(n.doubleValue());
		}
		if (t == Float.class) {
			return Float.valueOf(n.floatValue());
		}
		if (t == Short.class) {
			return Short.valueOf(n.shortValue());
		}
		if (t == Byte.class) {
			return Byte.valueOf(n.byteValue());
		}
		if (t == BigDecimal.class) {
			return new BigDecimal(n.toString());
		}
		if (t == BigInteger.class) {
			// Going through BigDecimal drops any fraction, so 2.9 gives 2.
			return new BigDecimal(n.toString()).toBigInteger();
		}
		return n;
	}

	public static Class wrap(Class type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == char.class) {
			return Character.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		// Only void is left after the eight other primitives, so it maps to Void.class.
		return Void.class;
	}

	/**
	 * @return a converter from src to dst values (String sources only), null when there is no such conversion
	 */
	public IConverter getConverter(final Class src, final Class dst) {
		// Only String sources with a target that canConvertToSimpleString accepts get a converter,
		// and that converter hands both directions to this instance.
		if (src != String.class || !canConvertToSimpleString(dst)) {
			return null;
		}
		return new SimpleConverter<String, Object, Object>() {
			public Object convert(String source, Object format) throws ConvertException {
				return convertString(dst, source, format);
			}

			public String restore(Object value, Object format) throws ConvertException {
				return restoreString(value, format);
			}
		};
	}

	/**
	 * Sets a property, converting the value to the property's type first.
	 */
	@SuppressWarnings("unchecked")
	public <V> void setProperty(V value, Object target, IMember<V> p) throws ConvertException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Object v = value;
		// A value already of the property's type, with primitives compared through their wrapper,
		// is set directly. A null for a primitive property becomes its zero value, because a null
		// cannot be stored there.
		if (v != null && !wrap(p.getType()).isInstance(v)) {
			v = convert(v, p.getType());
		} else if (v == null && p.getType().isPrimitive()) {
			v = primitiveDefault(p.getType());
		}
		p.setValue(target, (V) v);
	}
}
