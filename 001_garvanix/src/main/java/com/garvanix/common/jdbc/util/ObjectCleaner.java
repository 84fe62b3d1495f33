/*
 * Holds a target object and one of its public no-argument methods, looked up by name once in the
 * constructor, so clear() can later invoke it reflectively.
 */
package com.garvanix.common.jdbc.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ObjectCleaner
{
	private Method clearner;
	private Object target;
	public ObjectCleaner(Object target,String method) throws SecurityException, NoSuchMethodException
	{
		super();
		this.target=target;
		this.clearner=target.getClass().getMethod(method, null);
	}
	
	public void clear() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		clearner.invoke(target, null);
	}
}
