/*
 * Reverses the text both ways: convert stores "abc" as "cba" and restore turns it back, so values
 * survive the round trip.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.convert.SimpleConverter;

/**
 * Writes a text reversed into the database.
 */
public class ReverseConverter extends SimpleConverter<Object, Object, Object> {

	public Object convert(Object source, Object format) {
		return new StringBuilder((String) source).reverse().toString();
	}

	public Object restore(Object value, Object format) {
		return new StringBuilder((String) value).reverse().toString();
	}
}
