/*
 * Reads and writes enum constants as quoted names. serialize wraps name() in double quotes, and
 * the class-taking deserialize reads a quoted string and resolves it with Enum.valueOf against
 * that class. Item types and the reference map are ignored.
 */
package com.garvanix.ejson;

import java.util.IdentityHashMap;

public class EnumIO<T extends Enum> implements IEJsonDeserializer<T>, IEJsonSerializer<T> {
	IEJsonIOManager manager = EJsonManager.getDefaultManager();

	/**
	 * @see com.garvanix.ejson.IEJsonDeserializer#deserialize(com.garvanix.ejson.EJsonReader)
	 */
	public T deserialize(EJsonReader tokener) {
		return null;
	}

	/**
	 * @see com.garvanix.ejson.IEJsonDeserializer#deserialize(com.garvanix.ejson.EJsonReader,
	 *      java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public T deserialize(EJsonReader tokener, Class cls) {
		// For an enum with a constant RED, reading "RED" gives that constant; a name that matches
		// no constant makes Enum.valueOf throw IllegalArgumentException.
		return (T) Enum.valueOf(cls, tokener.readNextQuoteString());
	}

	/**
	 * @see com.garvanix.ejson.IEJsonDeserializer#deserialize(com.garvanix.ejson.EJsonReader,
	 *      java.lang.Class, java.lang.Class[])
	 */
	public T deserialize(EJsonReader tokener, Class cls, Class... itemTypes) {
		return deserialize(tokener, cls);
	}

	/**
	 * @see com.garvanix.ejson.IEJsonSerializer#serialize(java.lang.Object)
	 */
	public String serialize(T t) {
		StringBuffer buffer = new StringBuffer();
		buffer.append('"');
		// Uses name() rather than toString(), so the output matches what Enum.valueOf expects when
		// reading it back.
		buffer.append(t.name());
		buffer.append('"');
		return buffer.toString();
	}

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

	@Override
	public String serialize(T t, IdentityHashMap<Object, Integer> refMap) {
		// The reference map is not consulted; the output is always the quoted name.
		return serialize(t);
	}
}
