/*
 * Wraps one bean property so callers can read, write and inspect it the same way, whether it has a
 * getter, a setter, a field or some mix of them. The constructor takes the declared type from the
 * getter, else from the setter's parameter, else from the field. getValue uses the getter and
 * falls back to the field, and setValue uses the setter and falls back to a non-final field.
 * Annotations are gathered from the getter, setter and field in that order. getItemTypes lets an
 * XMLMapping annotation's itemTypes override the types resolved from the generic type, and keeps
 * the answer in itemTypes after its first call.
 */
package com.garvanix.common.reflect;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A bean property: a getter and/or a setter, and the field of the same name when there is one
 * (the field is read and written directly when an accessor is missing).
 */
public class PropertyMember<T> implements IMember<T> {
	protected Class declaringClass;
	protected String name;
	protected Method getter;
	protected Method setter;
	protected Field field;
	protected Class<T> type;
	protected Type genericType;
	protected Class[] itemTypes;

	/**
	 * Same as the five-argument form with no field, so reads and writes need the matching
	 * accessor.
	 */
	public PropertyMember(Class declaringClass, String name, Method getter, Method setter) {
		this(declaringClass, name, getter, setter, null);
	}

	@SuppressWarnings("unchecked")
	public PropertyMember(Class declaringClass, String name, Method getter, Method setter, Field field) {
		this.declaringClass = declaringClass;
		this.name = name;
		this.getter = getter;
		this.setter = setter;
		this.field = field;
		// At least one of getter, setter and field must be non-null, otherwise field.getType()
		// below throws a NullPointerException.
		if (getter != null) {
			type = (Class<T>) getter.getReturnType();
			genericType = getter.getGenericReturnType();
		} else if (setter != null) {
			type = (Class<T>) setter.getParameterTypes()[0];
			genericType = setter.getGenericParameterTypes()[0];
		} else {
			type = (Class<T>) field.getType();
			genericType = field.getGenericType();
		}
		// The type was already taken from the field, so dropping it on failure leaves getType
		// intact. Reads and writes then go only through the accessors, and a missing accessor
		// makes getValue or setValue throw IllegalAccessException.
		if (field != null && !Modifier.isPublic(field.getModifiers())) {
			try {
				field.setAccessible(true);
			} catch (RuntimeException e) {
				this.field = null;
			}
		}
	}

	public Annotation[] getAnnotations() {
		List<Annotation> rt = new ArrayList<Annotation>();
		// Every annotation from each member is added, so the same annotation type may appear twice
		// when both the getter and the field carry it.
		for (AccessibleObject o : new AccessibleObject[] { getter, setter, field }) {
			if (o != null) {
				for (Annotation a : o.getAnnotations()) {
					rt.add(a);
				}
			}
		}
		return rt.toArray(new Annotation[rt.size()]);
	}

	public <A extends Annotation> A getAnnotation(Class<A> clazz) {
		// The first match wins, so an annotation on the getter hides the same type on the setter
		// or the field.
		for (AccessibleObject o : new AccessibleObject[] { getter, setter, field }) {
			if (o != null) {
				A a = o.getAnnotation(clazz);
				if (a != null) {
					return a;
				}
			}
		}
		return null;
	}

	public Class<T> getType() {
		return type;
	}

	public Type getGenericType() {
		return genericType;
	}

	@SuppressWarnings("unchecked")
	public T getValue(Object target) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (getter != null) {
			if (!getter.isAccessible()) {
				getter.setAccessible(true);
			}
			return (T) getter.invoke(target);
		}
		// The field is reached only when there is no getter, and it may be null if setAccessible
		// failed in the constructor.
		if (field != null) {
			return (T) field.get(target);
		}
		throw new IllegalAccessException("property " + name + " of " + declaringClass.getName() + " can't be read");
	}

	public void setValue(Object target, T value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (setter != null) {
			if (!setter.isAccessible()) {
				setter.setAccessible(true);
			}
			setter.invoke(target, value);
			return;
		}
		// A final field is never written, which keeps this check in step with isReadOnly.
		if (field != null && !Modifier.isFinal(field.getModifiers())) {
			field.set(target, value);
			return;
		}
		throw new IllegalAccessException("property " + name + " of " + declaringClass.getName() + " is read only");
	}

	public Class[] getItemTypes() {
		// Computed once and cached. An XMLMapping with an empty itemTypes array counts as absent,
		// so the generic type is used instead.
		if (itemTypes == null) {
			XMLMapping xm = getAnnotation(XMLMapping.class);
			if (xm != null && xm.itemTypes().length > 0) {
				itemTypes = xm.itemTypes();
			} else {
				itemTypes = resolveItemTypes(type, genericType);
			}
		}
		return itemTypes;
	}

	/**
	 * The item types of a collection (its element), a map (key, value) or an array (component) from its generic type.
	 */
	public static Class[] resolveItemTypes(Class type, Type genericType) {
		// For example, String[] gives {String}, List<String> gives {String}, and Map<String,
		// List<Integer>> gives {String, List}, since rawClass drops nested arguments.
		if (type.isArray()) {
			return new Class[] { type.getComponentType() };
		}
		if (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
			if (genericType instanceof ParameterizedType) {
				Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
				Class[] rt = new Class[args.length];
				for (int i = 0; i < args.length; i++) {
					rt[i] = rawClass(args[i]);
				}
				return rt;
			}
			// A raw collection or map carries no type arguments, so Object stands in for each
			// slot: two slots for a map, one for a collection.
			return Map.class.isAssignableFrom(type) ? new Class[] { Object.class, Object.class } : new Class[] { Object.class };
		}
		return nullItemTypes;
	}

	public static Class rawClass(Type t) {
		if (t instanceof Class) {
			return (Class) t;
		}
		if (t instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) t).getRawType());
		}
		if (t instanceof GenericArrayType) {
			// A generic array such as T[] becomes a real array class by creating a zero-length
			// array of the resolved component. With T extends Number this gives Number[].class.
			return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) t).getGenericComponentType()), 0).getClass();
		}
		if (t instanceof WildcardType) {
			// Only the first upper bound is used, so ? super X resolves to Object, which is its
			// implicit upper bound.
			return rawClass(((WildcardType) t).getUpperBounds()[0]);
		}
		if (t instanceof TypeVariable) {
			Type[] bs = ((TypeVariable) t).getBounds();
			// Type variables resolve to their first bound, e.g. T extends Comparable<T> gives
			// Comparable.
			return bs.length > 0 ? rawClass(bs[0]) : Object.class;
		}
		return Object.class;
	}

	public String getName() {
		return name;
	}

	public boolean isReadOnly() {
		// Mirrors setValue: a property is writable through a setter or a non-final field that is
		// still kept.
		return setter == null && (field == null || Modifier.isFinal(field.getModifiers()));
	}

	public Class getDeclaringClass() {
		return declaringClass;
	}

	public Method getGetter() {
		return getter;
	}

	public Method getSetter() {
		return setter;
	}

	public Field getField() {
		return field;
	}

	@Override
	public String toString() {
		return declaringClass.getName() + "." + name;
	}
}
