/*
 * Wraps another IMember, overriding its name, type and item types. Annotations, value reads and
 * writes, read-only state and declaring class are forwarded to the delegate.
 */
package com.garvanix.common.xml.simp;

import com.garvanix.common.reflect.IMember;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

/**
 * The key or value property of a map entry under the name and type the map's mapping gives it.
 */
public class MapEntryPropertyMember implements IMember<Object> {
	String name;
	Class type;
	IMember delegate;

	public MapEntryPropertyMember(String name, Class type, IMember delegate) {
		this.name = name;
		// A null type falls back to Object.class, so getType never returns null.
		this.type = type == null ? Object.class : type;
		this.delegate = delegate;
	}

	public Annotation[] getAnnotations() {
		return delegate.getAnnotations();
	}

	@SuppressWarnings("unchecked")
	public <A extends Annotation> A getAnnotation(Class<A> clazz) {
		return (A) delegate.getAnnotation(clazz);
	}

	@SuppressWarnings("unchecked")
	public Class<Object> getType() {
		return type;
	}

	/**
	 * Reads through the delegate, so the value comes from the delegate's property whatever name
	 * this member reports.
	 */
	public Object getValue(Object target) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return delegate.getValue(target);
	}

	@SuppressWarnings("unchecked")
	public void setValue(Object target, Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		delegate.setValue(target, value);
	}

	public Class[] getItemTypes() {
		// Returns the nullItemTypes constant instead of asking the delegate, so its item types are
		// never reported.
		return nullItemTypes;
	}

	public String getName() {
		return name;
	}

	public boolean isReadOnly() {
		return delegate.isReadOnly();
	}

	public Class getDeclaringClass() {
		return delegate.getDeclaringClass();
	}
}
