/*
 * Deep equality that lets registered Equalors decide for matching types, and otherwise walks
 * arrays, collections and maps recursively, then falls back to Object.equals. The default instance
 * is shared, so registrations on it affect every caller.
 */
package com.garvanix.common.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pluggable deep equality: an {@link Equalor} registered for a class, an interface or a class annotation
 * decides for its objects; arrays and collections are compared item by item, maps entry by entry.
 */
public class EqualUtil {
	private static final EqualUtil defaultInstance = new EqualUtil();
	/**
	 * Insertion order is kept because the second pass in getEqualor returns the first matching
	 * interface or annotation entry.
	 */
	protected Map<Class, Equalor> equalors = new LinkedHashMap<Class, Equalor>();

	public static EqualUtil getDefault() {
		return defaultInstance;
	}

	public void register(Class type, Equalor equalor) {
		// Registering the same class again replaces its Equalor, but the entry keeps its original
		// position.
		equalors.put(type, equalor);
	}

	public Equalor getEqualor(Class type) {
		// First pass: an exact match on the class or one of its superclasses, with the nearest one
		// winning.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			Equalor e = equalors.get(c);
			if (e != null) {
				return e;
			}
		}
		for (Map.Entry<Class, Equalor> en : equalors.entrySet()) {
			Class k = en.getKey();
			// Second pass: a key that is an annotation matches classes annotated with it, and any
			// other key matches subtypes such as implemented interfaces.
			if (k.isAnnotation() ? type.isAnnotationPresent((Class<? extends Annotation>) k) : k.isAssignableFrom(type)) {
				return en.getValue();
			}
		}
		return null;
	}

	public boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// The Equalor is chosen from a's class only, so equals(a, b) and equals(b, a) can differ.
		Equalor e = getEqualor(a.getClass());
		if (e != null) {
			return e.equals(a, b);
		}
		// Arrays of different component types are compared item by item, so int[]{1} equals
		// Integer[]{1} because Array.get boxes the int.
		if (a.getClass().isArray() && b.getClass().isArray()) {
			int n = Array.getLength(a);
			if (n != Array.getLength(b)) {
				return false;
			}
			for (int i = 0; i < n; i++) {
				if (!equals(Array.get(a, i), Array.get(b, i))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Collection && b instanceof Collection) {
			Collection ca = (Collection) a, cb = (Collection) b;
			if (ca.size() != cb.size()) {
				return false;
			}
			// Items are paired by iteration order, so the comparison is positional.
			Iterator ia = ca.iterator(), ib = cb.iterator();
			while (ia.hasNext()) {
				if (!equals(ia.next(), ib.next())) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Map && b instanceof Map) {
			Map ma = (Map) a, mb = (Map) b;
			if (ma.size() != mb.size()) {
				return false;
			}
			for (Object o : ma.entrySet()) {
				Map.Entry en = (Map.Entry) o;
				// Key lookup uses the second map's own key equality. Only the values go through
				// this class's rules.
				if (!mb.containsKey(en.getKey()) || !equals(en.getValue(), mb.get(en.getKey()))) {
					return false;
				}
			}
			return true;
		}
		return a.equals(b);
	}
}
