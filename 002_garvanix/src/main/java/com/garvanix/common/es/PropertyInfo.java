/*
 * Holds a property's name, type and textual value in plain fields, so it can stand in for the
 * Property annotation and be filled through bean setters. eval turns the text into a typed value
 * each time it is called.
 */
package com.garvanix.common.es;

import com.garvanix.common.annotations.es.Property;

import java.lang.annotation.Annotation;

/**
 * A {@link Property} as a bean, so that it can be read from and written to XML.
 */
public class PropertyInfo implements Property {
	String name;
	/**
	 * New instances default to the String type, so eval returns the raw text until another type is
	 * set.
	 */
	Type type = Type.String;
	String value;

	public PropertyInfo() {
	}

	public PropertyInfo(Property p) {
		name = p.name();
		type = p.type();
		value = p.value();
	}

	public String name() {
		return name;
	}

	public Type type() {
		return type;
	}

	public String value() {
		return value;
	}

	public Class<? extends Annotation> annotationType() {
		return Property.class;
	}

	/**
	 * @return the value converted to its type
	 */
	public Object eval() {
		if (value == null) {
			return null;
		}
		switch (type) {
		case Long:
			// Numeric cases trim first, so " 42 " with type Long gives 42L; text that does not
			// parse throws NumberFormatException.
			return Long.valueOf(value.trim());
		case Double:
			return Double.valueOf(value.trim());
		case Float:
			return Float.valueOf(value.trim());
		case Integer:
			return Integer.valueOf(value.trim());
		case Byte:
			return Byte.valueOf(value.trim());
		case Char:
			// Char takes the first character without trimming, so " x" gives a space; an empty
			// value gives null rather than an exception.
			return value.length() > 0 ? Character.valueOf(value.charAt(0)) : null;
		case Boolean:
			return Boolean.valueOf(value.trim());
		case Short:
			return Short.valueOf(value.trim());
		default:
			return value;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
