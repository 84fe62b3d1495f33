package com.garvanix.ejson;

/**
 * Base of the deserializers: the manager, and the variants without item types or class.
 */
public abstract class AbstractDeserializer<T> implements IEJsonDeserializer<T> {
	protected IEJsonIOManager manager = EJsonManager.getDefaultManager();

	public IEJsonIOManager getManager() {
		return manager;
	}

	public void setManager(IEJsonIOManager manager) {
		this.manager = manager;
	}

	public T deserialize(EJsonReader is, Class deserilizedClass, Class... itemTypes) {
		return deserialize(is, deserilizedClass);
	}

	public T deserialize(EJsonReader is) {
		return deserialize(is, Object.class);
	}
}
