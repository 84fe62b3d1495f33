package com.garvanix.common.xml.simp;

import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.IMember;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The XML view of a class: its properties less the {@link XMLIgnore}d ones, looked up by element or attribute name
 * (the property name or its {@link XMLMapping#tag()}), and its collections by the tag of their items.
 */
public class XMLClassInfo extends ClassInfo<Object> {
	protected Map<String, IMember> childTagMap = new HashMap<String, IMember>();

	@SuppressWarnings("unchecked")
	public XMLClassInfo(Class clz) {
		super(clz);
	}

	@Override
	public void buildPropertyIndex() {
		super.buildPropertyIndex();
		for (Iterator<IMember> it = properties.iterator(); it.hasNext();) {
			IMember m = it.next();
			if (m.getAnnotation(XMLIgnore.class) != null || m.getType().getAnnotation(XMLIgnore.class) != null) {
				it.remove();
				propertiesMap.remove(m.getName());
			}
		}
		childTagMap.clear();
		for (IMember m : properties) {
			XMLMapping xm = (XMLMapping) m.getAnnotation(XMLMapping.class);
			if (xm != null && xm.tag().length() > 0 && !propertiesMap.containsKey(xm.tag())) {
				propertiesMap.put(xm.tag(), m);
			}
			if (xm != null && xm.childTag().length() > 0 && (isCollectionOrMap(m.getType()) || m.getType().isArray())) {
				childTagMap.put(xm.childTag(), m);
			}
		}
	}

	/**
	 * The collection, map or array property whose items are tagged childTag.
	 */
	public IMember getPropertyByChildTag(String childTag) {
		return childTagMap.get(childTag);
	}

	/**
	 * The property an element or attribute stands for.
	 * @param uri the namespace URI of the node, may be null
	 * @param lname the local name
	 * @param qname the qualified name
	 */
	public IMember getProperty(String uri, String lname, String qname) {
		IMember rt = lname == null ? null : propertiesMap.get(lname);
		if (rt == null && qname != null) {
			rt = propertiesMap.get(qname);
		}
		return rt;
	}
}
