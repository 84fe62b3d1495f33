/*
 * Reads a JSON array, or a reference object, into a collection. A concrete class is built with
 * newInstance. For an interface or abstract class, a SortedSet becomes a TreeSet, another Set a
 * LinkedHashSet and anything else an ArrayList.
 */
package com.garvanix.ejson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reads a JSON array into a collection of the class (an interface gets ArrayList, LinkedHashSet or TreeSet);
 * the items are read as the first item type.
 */
public class CollectionDeserializer extends AbstractDeserializer<Collection> {

	public Collection deserialize(EJsonReader is, Class cls) {
		// With no item types given, the items are read as Object.
		return deserialize(is, cls, Object.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection deserialize(EJsonReader is, Class cls, Class... itemTypes) {
		if (is.skip('{')) {
			if (!EJsonReader.REF.equals(is.readKey())) {
				throw is.error("expected an array");
			}
			return (Collection) is.readRef();
		}
		is.match('[');
		Collection c;
		try {
			c = cls.isInterface() || java.lang.reflect.Modifier.isAbstract(cls.getModifiers())
					? SortedSet.class.isAssignableFrom(cls) ? new TreeSet() : Set.class.isAssignableFrom(cls) ? new LinkedHashSet() : new ArrayList()
					: (Collection) cls.newInstance();
		} catch (Exception e) {
			// Any failure to build the collection, such as a missing no-argument constructor, is
			// rethrown naming the class.
			throw new EJSONDeserializeException("can't create " + cls.getName(), e);
		}
		// The collection is registered as a reference as soon as it exists, before its items are
		// read.
		is.addRef(c);
		// Only the first item type is used; a null or empty array means Object.
		Class it = itemTypes != null && itemTypes.length > 0 ? itemTypes[0] : Object.class;
		if (!is.skip(']')) {
			do {
				c.add(is.read(it));
			} while (is.skip(','));
			is.match(']');
		}
		return c;
	}
}
