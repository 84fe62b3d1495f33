/*
 * Defines how to read a T from an EJsonReader: without a target class, for a given class, or for a
 * class together with item types.
 */
package com.garvanix.ejson;

public interface IEJsonDeserializer<T> {
	T deserialize(EJsonReader is, Class deserilizedClass);

	T deserialize(EJsonReader is, Class deserilizedClass, Class... itemTypes);

	public void setManager(IEJsonIOManager manager);

	/**
	 * 取得该反序列化器使用的IEJsonIOManager
	 */
	public IEJsonIOManager getManager();

	/**
	 * 解析IEJsonReader当前token的类型t(java.lang.Object.class)的实例
	 * 
	 * @param is
	 */
	T deserialize(EJsonReader is);
}
