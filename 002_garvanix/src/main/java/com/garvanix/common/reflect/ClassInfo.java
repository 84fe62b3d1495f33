/*
 * Builds an ordered list and a name index of a class's properties by reflection.
 * buildPropertyIndex collects public getters and setters, walks the declared fields from the
 * topmost superclass down, and pairs each name with its getter, setter and field in a
 * PropertyMember. getProperty and getProperties read only this index, so they return nothing until
 * buildPropertyIndex has run.
 */
package com.garvanix.common.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of a class: bean getter/setter pairs and public non-static fields, merged by name;
 * transient fields and properties backed by a transient field are left out.
 */
public class ClassInfo<T> {
	protected Class<T> type;
	protected List<IMember> properties = new ArrayList<IMember>();
	protected Map<String, IMember> propertiesMap = new LinkedHashMap<String, IMember>();

	public ClassInfo(Class<T> type) {
		this.type = type;
	}

	/**
	 * (Re)builds the property index of the class.
	 */
	public void buildPropertyIndex() {
		// Clearing first lets the index be rebuilt without duplicates.
		properties.clear();
		propertiesMap.clear();
		List<Class> chain = new ArrayList<Class>();
		for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			// Inserting at the front puts superclasses first, so inherited fields come before the
			// subclass's own fields in the property order.
			chain.add(0, c);
		}
		Map<String, Method> getters = new LinkedHashMap<String, Method>();
		Map<String, Method> setters = new LinkedHashMap<String, Method>();
		for (Method m : type.getMethods()) {
			// Bridge methods are skipped so that a covariant or generic override does not add a
			// second accessor with an erased type.
			if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getDeclaringClass() == Object.class) {
				continue;
			}
			String n = m.getName();
			int pc = m.getParameterTypes().length;
			if (pc == 0 && n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) {
				putAccessor(getters, propertyName(n.substring(3)), m);
			} else if (pc == 0 && n.startsWith("is") && n.length() > 2
					&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
				putAccessor(getters, propertyName(n.substring(2)), m);
			} else if (pc == 1 && n.startsWith("set") && n.length() > 3) {
				String pn = propertyName(n.substring(3));
				Method old = setters.get(pn);
				// A setter replaces an earlier one with the same property name only when it is
				// declared in the same class or a subclass of it. Among overloads in one class,
				// the one later in getMethods order is kept.
				if (old == null || old.getDeclaringClass().isAssignableFrom(m.getDeclaringClass())) {
					setters.put(pn, m);
				}
			}
		}
		List<String> order = new ArrayList<String>();
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		for (Class c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				// put overwrites, so a subclass field that shadows a superclass field of the same
				// name is the one kept, while order keeps the position of the first.
				fields.put(f.getName(), f);
				if (!order.contains(f.getName())) {
					order.add(f.getName());
				}
			}
		}
		for (String n : getters.keySet()) {
			if (!order.contains(n)) {
				order.add(n);
			}
		}
		for (String n : order) {
			Field f = fields.get(n);
			Method g = getters.get(n);
			Method s = setters.get(n);
			// A setter whose parameter cannot accept the getter's return type is dropped. For
			// example, getId returning long with setId(String) leaves id read-only.
			if (g != null && s != null && !s.getParameterTypes()[0].isAssignableFrom(g.getReturnType())) {
				s = null;
			}
			if (f != null && Modifier.isTransient(f.getModifiers())) {
				continue;
			}
			// Without a getter, a property exists only for a public field; a private field with
			// just a setter is left out.
			if (g == null && (f == null || !Modifier.isPublic(f.getModifiers()))) {
				continue;
			}
			IMember m = new PropertyMember(g != null ? g.getDeclaringClass() : f.getDeclaringClass(), n, g, s, f);
			addProperty(m);
		}
	}

	private static void putAccessor(Map<String, Method> getters, String name, Method m) {
		Method old = getters.get(name);
		// Among getters with the same property name, a narrower return type replaces a wider one;
		// for example, String getValue replaces Object getValue. An unrelated return type keeps
		// the first getter seen.
		if (old == null || old.getReturnType().isAssignableFrom(m.getReturnType())) {
			getters.put(name, m);
		}
	}

	protected void addProperty(IMember m) {
		properties.add(m);
		propertiesMap.put(m.getName(), m);
	}

	/**
	 * getName -&gt; name, getURL -&gt; URL (the JavaBeans rule).
	 */
	public static String propertyName(String s) {
		// Callers pass the text after the prefix, which is at least one character long. A single
		// leading capital is lowered, so X becomes x.
		if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) {
			return s;
		}
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	@SuppressWarnings("unchecked")
	public <P> IMember<P> getProperty(String name) {
		return propertiesMap.get(name);
	}

	public Collection<IMember> getProperties() {
		return properties;
	}

	public Class<T> getType() {
		return type;
	}

	public <A extends Annotation> A getAnnotation(Class<A> clazz) {
		return type.getAnnotation(clazz);
	}

	/**
	 * A field of the class or of a superclass, whatever its modifiers; null if there is none.
	 */
	public static Field searchField(Class cls, String name) {
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	public static boolean isCollectionOrMap(Class type) {
		return type != null && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type));
	}
}
