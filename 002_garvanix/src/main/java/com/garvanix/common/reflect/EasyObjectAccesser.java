/*
 * Wraps one object for reading and writing its properties by name. The properties are looked up
 * through a ClassInfo that is fetched from a pool once, in the constructor. Reads call the
 * matching IMember directly, while writes pass the value, the target and the member to
 * EasyConverter.defaultInstance. Both throw NoSuchFieldException, naming the class, when the name
 * is unknown.
 */
package com.garvanix.common.reflect;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.StringConvertSpace;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public class EasyObjectAccesser<T> {
	T obj;
	ClassInfo<T> ci;
	/**
	 * One instance shared by every accessor as the starting value of stringConvertSpace.
	 */
	static StringConvertSpace DEFAULT_STRINGCONVERT_SPACE=new StringConvertSpace();
	StringConvertSpace stringConvertSpace=DEFAULT_STRINGCONVERT_SPACE;

	public EasyObjectAccesser(T obj, ClassInfoPool pool) {
		this.obj = obj;
		// The runtime class of obj, not T, decides which properties exist, and a null obj fails
		// here on getClass.
		ci = pool.getClassInfo(obj.getClass(),true);
	}
	public EasyObjectAccesser(T obj) {
		this(obj, ClassInfoPool.getDafault());
	}

	/**
	 * Unlike getProperty, this does no existence check and hands back whatever the ClassInfo
	 * returns.
	 */
	public <P> IMember<P> getPropertyMember(String name){
		return ci.getProperty(name);
	}
	@SuppressWarnings("unchecked")
	public <V> void setProperty(String name, V v) throws NoSuchFieldException, ConvertException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		IMember<V> p = ci.getProperty(name);
		if(p == null){
			throw new NoSuchFieldException("no such property : " + name + " in class " + ci.getType().getName());
		}
		EasyConverter.defaultInstance.setProperty(v, obj, p);
	}
	@SuppressWarnings("unchecked")
	public <V> V getProperty(String name) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		IMember<V> p = ci.getProperty(name);
		if(p == null){
			throw new NoSuchFieldException("no such property : " + name + " in class " + ci.getType().getName());
		}
		return p.getValue(obj);
	}

	public Collection<IMember> getProperties(){
		return ci.getProperties();
	}

}
