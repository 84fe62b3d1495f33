package com.garvanix.aas.rt;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Java values as values of the rule language.
 */
public class JavaType2AASTypeUtil {

	/**
	 * @return NULL for null, a string, a datetime for a Date or Calendar, any other single value wrapped as object
	 * @throws DataTypeMatchException for collections, maps and arrays, which are no single value
	 */
	public static GeneralData getGeneralData(Object o) throws DataTypeMatchException {
		if (o == null) {
			return GeneralData.NULL;
		}
		if (o instanceof GeneralData) {
			return (GeneralData) o;
		}
		if (o instanceof String) {
			return new AString((String) o);
		}
		if (o instanceof Date) {
			return new ADateTime((Date) o);
		}
		if (o instanceof Calendar) {
			return new ADateTime(((Calendar) o).getTime());
		}
		if (o instanceof Collection || o instanceof Map || o.getClass().isArray()) {
			throw new DataTypeMatchException(o.getClass().getName() + " is no single value");
		}
		return new AObject(o);
	}
}
