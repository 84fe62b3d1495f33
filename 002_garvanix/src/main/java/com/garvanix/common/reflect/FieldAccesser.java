/*
 * Ties one object to one reflective Field so the field can be read or written even when it is not
 * public. The field is found with ClassInfo.searchField, starting either at the object's runtime
 * class or at a class the caller gives.
 */
package com.garvanix.common.reflect;

import java.lang.reflect.Field;

public class FieldAccesser<T, F> {
	protected T obj;
	protected Field field;
	public FieldAccesser(T obj, String field) throws SecurityException, NoSuchFieldException {
		this.obj = obj;
		Class cls = obj.getClass();
		this.field = ClassInfo.searchField(cls, field);
		if(this.field == null)
			throw new NoSuchFieldException("No such field : " + field + " in class " + cls.getName());
	}
	public FieldAccesser(T obj, Class cls, String field) throws SecurityException, NoSuchFieldException {
		this.obj = obj;
		this.field = ClassInfo.searchField(cls, field);
		if(this.field == null)
			throw new NoSuchFieldException("No such field : " + field + " in class " + cls.getName());
	}
	public FieldAccesser(T obj, Field f) {
		this.obj = obj;
		field = f;
	}

	public void set(F newValue) {
		// Keeps the original accessibility so it can be put back after the write. An
		// IllegalAccessException is only printed, so the caller never learns that the write
		// failed.
		boolean accessible = field.isAccessible();
		if(!accessible)
			field.setAccessible(!accessible);
		try {
			field.set(obj, newValue);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if(!accessible)
			field.setAccessible(accessible);
	}

	@SuppressWarnings("unchecked")
	public F get() {
		boolean accessible = field.isAccessible();
		if(!accessible)
			field.setAccessible(!accessible);
		try {
			return (F) field.get(obj);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			if(!accessible)
				field.setAccessible(accessible);
		}
		// Reached only after an IllegalAccessException, so null means either a failed read or a
		// field that holds null.
		return null;
	}
	public Field getField() {
		return field;
	}
	public void setField(Field field) {
		this.field = field;
	}
	public T getObj() {
		return obj;
	}
	public void setObj(T obj) {
		this.obj = obj;
	}


}
