/*
 * Copies an MBeanInfo into serialisable lists of MBAttrInfo so a remote caller can browse an
 * MBean. getInstance reads the class name and description, then converts each attribute and
 * operation description through MBAttrInfo.getInstance.
 */
package com.garvanix.common.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

/**
 * A serialisable copy of an MBeanInfo: class name, attributes and operations.
 */
public class MBInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	String className;
	String description;
	List<MBAttrInfo> attributes = new ArrayList<MBAttrInfo>();
	List<MBAttrInfo> operations = new ArrayList<MBAttrInfo>();

	public static MBInfo getInstance(MBeanInfo info) {
		MBInfo rt = new MBInfo();
		rt.setClassName(info.getClassName());
		rt.description = info.getDescription();
		rt.setAttributes(info.getAttributes());
		rt.setOperations(info.getOperations());
		return rt;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDescription() {
		return description;
	}

	public List<MBAttrInfo> getAttributes() {
		return attributes;
	}

	public void setAttributes(MBeanAttributeInfo[] infos) {
		// Clearing first makes the setter replace rather than append, so calling it twice with the
		// same array leaves one copy of each entry.
		attributes.clear();
		for (MBeanAttributeInfo a : infos) {
			attributes.add(MBAttrInfo.getInstance(a));
		}
	}

	public List<MBAttrInfo> getOperations() {
		return operations;
	}

	public void setOperations(MBeanOperationInfo[] infos) {
		// Operations follow the same replace rule as attributes and keep the order of the source
		// array.
		operations.clear();
		for (MBeanOperationInfo o : infos) {
			operations.add(MBAttrInfo.getInstance(o));
		}
	}
}
