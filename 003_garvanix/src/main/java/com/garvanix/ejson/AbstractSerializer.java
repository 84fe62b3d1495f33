/*
 * Serves as a base for serializers: it holds a manager that starts as the default EJsonManager,
 * and its one-argument serialize passes a fresh IdentityHashMap to the two-argument form, which
 * subclasses implement.
 */
package com.garvanix.ejson;

import java.util.IdentityHashMap;

public abstract class AbstractSerializer<T> implements IEJsonSerializer<T> {
	protected IEJsonIOManager manager = EJsonManager.getDefaultManager();
	/**
	 * @see com.garvanix.ejson.IEJsonSerializer#getManager()
	 */
	public IEJsonIOManager getManager() {
		return manager;
	}
	
	/**
	 * @param manager the manager to set
	 */
	public void setManager(IEJsonIOManager manager) {
		this.manager = manager;
	}

	/**
	 * @see com.garvanix.ejson.IEJsonSerializer#serialize(java.lang.Object)
	 */
	public String serialize(T t) {
		return serialize(t, new IdentityHashMap<Object, Integer>());
	}
}
