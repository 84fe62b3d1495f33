/*
 * Picks a serializer or deserializer for each class and caches the choice. A registration for the
 * class wins, then one for a superclass, then one for an interface, searched breadth-first. With
 * none, arrays, enums, primitives and simple-string types get built-in handlers, and everything
 * else goes to the object handler. serialize starts a new identity map for each top-level call,
 * and every nested handler shares it.
 */
package com.garvanix.ejson;

import com.garvanix.common.reflect.EasyConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JSON serializers and deserializers: strings, numbers, booleans, enums, dates (milliseconds), collections,
 * maps, arrays and beans, with objects met again written as <code>{"$ref":n}</code> (n counts the objects, maps,
 * collections and arrays in the order they are first written).
 */
public class EJsonManager implements IEJsonIOManager {
	private static EJsonManager defaultManager;
	final Map<Class, IEJsonSerializer> serializers = new ConcurrentHashMap<Class, IEJsonSerializer>();
	final Map<Class, IEJsonDeserializer> deserializers = new ConcurrentHashMap<Class, IEJsonDeserializer>();
	final Map<Class, IEJsonSerializer> serializerCache = new ConcurrentHashMap<Class, IEJsonSerializer>();
	final Map<Class, IEJsonDeserializer> deserializerCache = new ConcurrentHashMap<Class, IEJsonDeserializer>();
	IEJsonSerializer arraySerializer;
	IEJsonSerializer enumSerializer;
	IEJsonSerializer objectSerializer;
	IEJsonDeserializer simpleDeserializer;
	IEJsonDeserializer arrayDeserializer;
	IEJsonDeserializer enumDeserializer;
	IEJsonDeserializer objectDeserializer;

	/**
	 * defaultManager is assigned before registerDefaults runs because deserializers built there
	 * call getDefaultManager in their field initializers. On this same thread the reentrant lock
	 * lets those calls through, and they get this instance instead of recursing.
	 */
	public static synchronized EJsonManager getDefaultManager() {
		if (defaultManager == null) {
			defaultManager = new EJsonManager();
			defaultManager.registerDefaults();
		}
		return defaultManager;
	}

	protected void registerDefaults() {
		// Booleans share the number serializer.
		IEJsonSerializer number = own(new NumberSerializer());
		register(Number.class, number);
		register(Boolean.class, number);
		IEJsonSerializer string = own(new StringSerializer());
		for (Class c : new Class[] { String.class, Character.class, CharSequence.class, Locale.class, TimeZone.class, Class.class }) {
			register(c, string);
		}
		IEJsonSerializer date = own(new DateSerializer());
		register(Date.class, date);
		register(Calendar.class, date);
		register(Collection.class, own(new CollectionSerializer()));
		register(Map.class, own(new MapSerializer()));
		arraySerializer = own(new ArraySerializer());
		// One EnumIO object is both the enum serializer and the enum deserializer, so it is given
		// the manager directly.
		EnumIO e = new EnumIO();
		e.setManager(this);
		enumSerializer = e;
		enumDeserializer = e;
		objectSerializer = own(new ObjectSerializer());

		registerDeserializer(String.class, own(new StringDeserializer()));
		// The array, enum, simple and object handlers live in fields rather than in the maps, so
		// find never returns them. They are only used when find returns nothing.
		simpleDeserializer = own(new SimpleDeserializer());
		registerDeserializer(Collection.class, own(new CollectionDeserializer()));
		registerDeserializer(Map.class, own(new MapDeserializer()));
		arrayDeserializer = own(new ArrayDeserializer());
		objectDeserializer = own(new ObjectDeserializer());
	}

	private IEJsonSerializer own(IEJsonSerializer s) {
		s.setManager(this);
		return s;
	}

	private IEJsonDeserializer own(IEJsonDeserializer d) {
		d.setManager(this);
		return d;
	}

	public void register(Class cls, IEJsonSerializer serializer) {
		serializers.put(cls, serializer);
		// Cleared because a cached class may have resolved to a more general entry than the one
		// just registered.
		serializerCache.clear();
	}

	public void registerDeserializer(Class cls, IEJsonDeserializer deserializer) {
		deserializers.put(cls, deserializer);
		deserializerCache.clear();
	}

	public IEJsonSerializer getSerializer(Class cls) {
		IEJsonSerializer s = serializerCache.get(cls);
		if (s == null) {
			s = find(serializers, cls);
			if (s == null) {
				// An enum constant with a body is an anonymous subclass, hence the superclass
				// check. A primitive uses its wrapper's registration: boolean uses Boolean, char
				// uses Character, and every other primitive uses Number.
				s = cls.isArray() ? arraySerializer : cls.isEnum() || (cls.getSuperclass() != null && cls.getSuperclass().isEnum()) ? enumSerializer
						: cls.isPrimitive() ? serializers.get(cls == boolean.class ? Boolean.class : cls == char.class ? Character.class : Number.class)
						: objectSerializer;
			}
			// Two threads may work out the same class at once; both reach the same handler, so the
			// second put is harmless.
			serializerCache.put(cls, s);
		}
		return s;
	}

	public IEJsonDeserializer getDeserializer(Class cls) {
		IEJsonDeserializer d = deserializerCache.get(cls);
		if (d == null) {
			d = find(deserializers, cls);
			if (d == null) {
				if (cls.isArray()) {
					d = arrayDeserializer;
				} else if (cls.isEnum()) {
					d = enumDeserializer;
				} else if (cls != Object.class && EasyConverter.getDefaultInstance().canConvertToSimpleString(cls)) {
					d = simpleDeserializer;
				} else {
					d = objectDeserializer;
				}
			}
			deserializerCache.put(cls, d);
		}
		return d;
	}

	/**
	 * @return the entry of the class, of a superclass, or of an interface (nearest first)
	 */
	static <V> V find(Map<Class, V> map, Class cls) {
		// The walk stops before Object, so an entry registered for Object.class is never found.
		for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			V v = map.get(c);
			if (v != null) {
				return v;
			}
		}
		List<Class> itfs = new ArrayList<Class>();
		// Collects the directly declared interfaces of every class in the chain. For ArrayList
		// that gives List, RandomAccess, Cloneable, Serializable, then List again from
		// AbstractList, then Collection, and Collection is the entry that matches.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			for (Class i : c.getInterfaces()) {
				itfs.add(i);
			}
		}
		for (int i = 0; i < itfs.size(); i++) {
			V v = map.get(itfs.get(i));
			if (v != null) {
				return v;
			}
			// Super-interfaces are added to the end while the list is being walked, which makes
			// the search breadth-first. The contains check keeps them from being added twice.
			for (Class s : itfs.get(i).getInterfaces()) {
				if (!itfs.contains(s)) {
					itfs.add(s);
				}
			}
		}
		return null;
	}

	public String serialize(Object o) {
		return serialize(o, new IdentityHashMap<Object, Integer>());
	}

	@SuppressWarnings("unchecked")
	public String serialize(Object o, IdentityHashMap<Object, Integer> refMap) {
		// A null value is written as the literal null, without looking up a serializer.
		return o == null ? "null" : getSerializer(o.getClass()).serialize(o, refMap);
	}
}
