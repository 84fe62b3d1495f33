package com.garvanix.common.reflect;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of {@link ClassInfo}s, and property access along dotted paths ("a.b.c"); a path step on a Map reads
 * or writes the entry of that key, on a List or an array the item at that index.
 */
public class ClassInfoPool {
	private static final ClassInfoPool defaultPool = new ClassInfoPool();
	protected Map<Class, ClassInfo> classInfos = new ConcurrentHashMap<Class, ClassInfo>();

	public static ClassInfoPool getDafault() {
		return defaultPool;
	}

	public ClassInfo getClassInfo(Class cls) {
		return getClassInfo(cls, true);
	}

	/**
	 * @param create build the info when it is not cached yet; with false an uncached class gives null
	 */
	public ClassInfo getClassInfo(Class cls, boolean create) {
		// Two threads that miss at once may each build an info; the later put replaces the
		// earlier.
		ClassInfo ci = classInfos.get(cls);
		if (ci == null && create) {
			ci = createClassInfo(cls);
			// The property index is built before the info goes into the map, so a reader never
			// gets one without its index.
			ci.buildPropertyIndex();
			classInfos.put(cls, ci);
		}
		return ci;
	}

	protected ClassInfo createClassInfo(Class cls) {
		return new ClassInfo(cls);
	}

	/**
	 * @return the value at the dotted path, null when a step is null or missing
	 */
	public Object resolvePropertityValue(Object bean, String path) {
		Object cur = bean;
		// split drops trailing empty steps, so "a." reads as "a", while "a..b" has an empty middle
		// step.
		for (String step : path.split("\\.")) {
			if (cur == null) {
				return null;
			}
			cur = getStep(cur, step);
		}
		return cur;
	}

	/**
	 * @return the value of one property (or map entry) of the bean, null when missing
	 */
	public Object getPropertityOrMapValue(Object bean, String property) {
		return getStep(bean, property);
	}

	/**
	 * @return the declared type at the dotted path from a root class (the item type past a collection or map),
	 *         null when a step is unknown
	 */
	public Class resolveClass(Class root, String path) {
		Class cur = root;
		for (String step : path.split("\\.")) {
			if (cur == null) {
				return null;
			}
			// An array step only moves to the component type; the step text is not checked as an
			// index.
			if (cur.isArray()) {
				cur = cur.getComponentType();
				continue;
			}
			// A collection or map with no known item type cannot be followed further, so the path
			// is unresolved.
			if (ClassInfo.isCollectionOrMap(cur)) {
				return null;
			}
			IMember m = getClassInfo(cur).getProperty(step);
			if (m == null) {
				return null;
			}
			cur = m.getType();
			// Past a collection, map or array property the last of its item types is taken, so the
			// next step reads from an item.
			if (ClassInfo.isCollectionOrMap(cur) || cur.isArray()) {
				Class[] its = m.getItemTypes();
				if (its.length > 0) {
					cur = its[its.length - 1];
				}
			}
		}
		return cur;
	}

	/**
	 * @return the property at the end of the dotted path from a root class, null when a step is unknown
	 */
	public IMember resolvePropertity(Class root, String path) {
		int dot = path.lastIndexOf('.');
		// Only the owner is resolved along the path; the last step must be a real property of that
		// class.
		Class owner = dot < 0 ? root : resolveClass(root, path.substring(0, dot));
		if (owner == null || ClassInfo.isCollectionOrMap(owner) || owner.isArray()) {
			return null;
		}
		return getClassInfo(owner).getProperty(dot < 0 ? path : path.substring(dot + 1));
	}

	/**
	 * @return the type of the value at the path in this bean: the declared property type, or the runtime type of a
	 *         map value
	 */
	public Class resolvePropertityOrMapValueType(Object bean, String path) {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? bean : resolvePropertityValue(bean, path.substring(0, dot));
		String last = dot < 0 ? path : path.substring(dot + 1);
		if (owner == null) {
			return null;
		}
		if (owner instanceof Map) {
			Object v = ((Map) owner).get(last);
			// A map entry's type is its value's runtime class; a missing or null entry gives
			// Object.
			return v == null ? Object.class : v.getClass();
		}
		IMember m = getClassInfo(owner.getClass()).getProperty(last);
		return m == null ? null : m.getType();
	}

	/**
	 * Sets the value at the path; the intermediate objects must exist.
	 */
	public void setPropertityOrMapValue(Object bean, String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? bean : resolvePropertityValue(bean, path.substring(0, dot));
		if (owner == null) {
			throw new IllegalArgumentException("no object at " + path.substring(0, dot));
		}
		setStep(owner, dot < 0 ? path : path.substring(dot + 1), value);
	}

	/**
	 * Sets the value at the path, creating the missing intermediate beans and maps.
	 */
	public void updatePropertityOrMapValue(Object bean, String path, Object value) {
		String[] steps = path.split("\\.");
		Object cur = bean;
		for (int i = 0; i < steps.length - 1; i++) {
			Object next = getStep(cur, steps[i]);
			if (next == null) {
				Class t = stepType(cur, steps[i]);
				try {
					// A LinkedHashMap is created when the step type is unknown, is Map itself, or
					// is an interface LinkedHashMap implements. Any other type needs a public
					// no-argument constructor.
					next = t == null || t.isInterface() && t.isAssignableFrom(java.util.LinkedHashMap.class) || Map.class == t ? new java.util.LinkedHashMap() : t.newInstance();
				} catch (Exception e) {
					throw new IllegalArgumentException("can't create " + t + " at " + steps[i], e);
				}
				// The new object is stored before descending, so it becomes part of the bean
				// graph.
				setStep(cur, steps[i], next);
			}
			cur = next;
		}
		setStep(cur, steps[steps.length - 1], value);
	}

	private Class stepType(Object owner, String step) {
		if (owner instanceof Map) {
			return null;
		}
		IMember m = getClassInfo(owner.getClass()).getProperty(step);
		return m == null ? null : m.getType();
	}

	protected Object getStep(Object cur, String step) {
		try {
			if (cur instanceof Map) {
				return ((Map) cur).get(step);
			}
			if (cur instanceof List) {
				// A non-numeric step on a List or an array reads as null through the
				// NumberFormatException catch, and so does an index past the end.
				int i = Integer.parseInt(step);
				List l = (List) cur;
				return i < l.size() ? l.get(i) : null;
			}
			if (cur.getClass().isArray()) {
				int i = Integer.parseInt(step);
				return i < Array.getLength(cur) ? Array.get(cur, i) : null;
			}
			// Other collections have no positions, so any step on them reads null.
			if (cur instanceof Collection) {
				return null;
			}
			IMember m = getClassInfo(cur.getClass()).getProperty(step);
			return m == null ? null : m.getValue(cur);
		} catch (NumberFormatException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalArgumentException("can't read " + step + " of " + cur.getClass().getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	protected void setStep(Object cur, String step, Object value) {
		try {
			if (cur instanceof Map) {
				((Map) cur).put(step, value);
				return;
			}
			if (cur instanceof List) {
				((List) cur).set(Integer.parseInt(step), value);
				return;
			}
			if (cur.getClass().isArray()) {
				Array.set(cur, Integer.parseInt(step), value);
				return;
			}
			IMember m = getClassInfo(cur.getClass()).getProperty(step);
			if (m == null) {
				throw new IllegalArgumentException("no property " + step + " in " + cur.getClass().getName());
			}
			EasyConverter.getDefaultInstance().setProperty(value, cur, m);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException passes through unwrapped. That includes the "no property"
			// message, Array.set type errors and NumberFormatException from a non-numeric index.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("can't set " + step + " of " + cur.getClass().getName(), e);
		}
	}
}
