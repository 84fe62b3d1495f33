package com.garvanix.common.xml.simp;

import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.IMember;

import java.util.Iterator;

/**
 * The XML view of a class: its properties less the {@link XMLIgnore}d ones, looked up by element or attribute name.
 */
public class XMLClassInfo extends ClassInfo<Object> {

	@SuppressWarnings("unchecked")
	public XMLClassInfo(Class clz) {
		super(clz);
	}

	@Override
	public void buildPropertyIndex() {
		super.buildPropertyIndex();
		for (Iterator<IMember> it = properties.iterator(); it.hasNext();) {
			IMember m = it.next();
			if (m.getAnnotation(XMLIgnore.class) != null) {
				it.remove();
				propertiesMap.remove(m.getName());
			}
		}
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
