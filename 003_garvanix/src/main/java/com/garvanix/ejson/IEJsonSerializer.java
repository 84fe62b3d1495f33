/*
 * Defines how to write a T as text, with or without an identity map of already-seen objects.
 */
package com.garvanix.ejson;

import java.util.IdentityHashMap;

public interface IEJsonSerializer<T> {
	public String serialize(T t, IdentityHashMap<Object, Integer> refMap);

	public String serialize(T t);

	public void setManager(IEJsonIOManager manager);

	/**
	 * 取得该序列化器使用的IEJsonIOManager
	 */
	public IEJsonIOManager getManager();
}
