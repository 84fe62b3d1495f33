/*
 * Writes a Calendar, or else a Date, as a bare decimal number of epoch milliseconds, with no
 * reference tracking.
 */
package com.garvanix.ejson;

import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;

/**
 * Writes dates and calendars as their milliseconds since 1970.
 */
public class DateSerializer extends AbstractSerializer<Object> {

	@Override
	public String serialize(Object t, IdentityHashMap<Object, Integer> refMap) {
		return String.valueOf(t instanceof Calendar ? ((Calendar) t).getTimeInMillis() : ((Date) t).getTime());
	}
}
