package com.garvanix.ejson;

import java.util.IdentityHashMap;

/**
 * The registry of JSON serializers and deserializers, by class.
 */
public interface IEJsonIOManager {

	/**
	 * @return the serializer of the class: the one registered for it, a superclass or an interface, else the
	 *         one of its kind (array, enum, bean)
	 */
	IEJsonSerializer getSerializer(Class cls);

	/**
	 * @return the deserializer of the class, found like {@link #getSerializer(Class)}
	 */
	IEJsonDeserializer getDeserializer(Class cls);

	void register(Class cls, IEJsonSerializer serializer);

	void registerDeserializer(Class cls, IEJsonDeserializer deserializer);

	/**
	 * @return the JSON text of any value (null too), through the serializer of its class
	 */
	String serialize(Object o);

	/**
	 * As {@link #serialize(Object)}, continuing a serialization whose objects are numbered in refMap.
	 */
	String serialize(Object o, IdentityHashMap<Object, Integer> refMap);
}
