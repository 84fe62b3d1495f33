/*
 * Turns open-MBean composite values into plain maps of items keyed by the composite type's keys.
 * It recurses through copyValue, so nested composites, tables, object names and arrays become
 * serialisable copies too. Subclasses reuse copy to fill their own instance rather than a new one.
 */
package com.garvanix.common.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * A serialisable copy of an open-MBean composite value (such as a MemoryUsage): its type and items. Nested composite
 * and tabular values, object names and arrays are copied too.
 */
public class OpenMBCompositeData implements Serializable {
	private static final long serialVersionUID = 1L;
	String typeName;
	String description;
	/**
	 * The LinkedHashMap keeps the items in the order the composite type's keySet yields them.
	 */
	Map<String, Object> items = new LinkedHashMap<String, Object>();

	public static OpenMBCompositeData getInstance(CompositeData data) {
		OpenMBCompositeData rt = new OpenMBCompositeData();
		rt.copy(data);
		return rt;
	}

	void copy(CompositeData data) {
		typeName = data.getCompositeType().getTypeName();
		description = data.getCompositeType().getDescription();
		for (String key : data.getCompositeType().keySet()) {
			items.put(key, copyValue(data.get(key)));
		}
	}

	static Object copyValue(Object v) {
		if (v instanceof CompositeData) {
			return getInstance((CompositeData) v);
		} else if (v instanceof TabularData) {
			return OpenMBTabularDataSupport.getInstance((TabularData) v);
		} else if (v instanceof ObjectName) {
			return MBName.getInstance((ObjectName) v);
		} else if (v instanceof Object[]) {
			// Object arrays become Lists of copied elements, so an array of composites turns into
			// a List of OpenMBCompositeData. Primitive arrays are not Object[] and pass through
			// unchanged.
			List<Object> l = new ArrayList<Object>();
			for (Object o : (Object[]) v) {
				l.add(copyValue(o));
			}
			return l;
		}
		return v;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, Object> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return typeName + items;
	}
}
