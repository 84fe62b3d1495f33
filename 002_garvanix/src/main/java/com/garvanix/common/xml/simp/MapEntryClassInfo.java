/*
 * Describes a Map.Entry type for XML mapping, re-registering its key and value properties under
 * caller-chosen tag names (the value name falls back to "value" when null or empty); property
 * lookups that match neither name fall back to the value property.
 */
package com.garvanix.common.xml.simp;

import com.garvanix.common.reflect.IMember;

import java.util.Map;

public class MapEntryClassInfo extends XMLClassInfo{
	


	
	public MapEntryClassInfo(Class<? extends Map.Entry> clz,
			String keyName,
			String valueName,
			Class keyClass,
			Class valueClass) {
		super(clz);
		buildPropertyIndex();
		IMember k = propertiesMap.get("key");
		IMember v = propertiesMap.get("value");
		propertiesMap.clear();
		properties.clear();
		propertiesMap.put(keyName, k = new MapEntryPropertyMember(keyName, keyClass, k));
		valueName = valueName == null || valueName.length() == 0?"value":valueName;
		propertiesMap.put(valueName, v = new MapEntryPropertyMember(valueName, valueClass, v));
		properties.add(k);
		properties.add(v);
	}
	@Override
	public IMember getProperty(String uri, String lname, String qname) {
		IMember rt = super.getProperty(uri, lname, qname);
		// Index 1 is the value member, because the constructor adds the key first and the value
		// second.
		return rt== null?properties.get(1):rt;
	}

}
