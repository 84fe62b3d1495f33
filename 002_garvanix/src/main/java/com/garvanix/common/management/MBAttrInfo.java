/*
 * Copies the name, description and type of a JMX attribute or operation into plain serialisable
 * fields, so the description can be sent to a remote client. getInstance fills an instance from an
 * MBeanFeatureInfo, and the getters read it back.
 */
package com.garvanix.common.management;

import java.io.Serializable;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * A serialisable copy of an MBean attribute or operation description.
 */
public class MBAttrInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	String type;
	String description;
	boolean readable;
	boolean writable;
	/** the parameter types of an operation, null for an attribute */
	String[] signature;

	public static MBAttrInfo getInstance(MBeanFeatureInfo info) {
		MBAttrInfo rt = new MBAttrInfo();
		rt.name = info.getName();
		rt.description = info.getDescription();
		// For an attribute, the type is the attribute's own type and the readable and writable
		// flags are copied. For an operation, the type is the return type, and signature lists
		// each parameter's type name in order. Any other kind of feature keeps only its name and
		// description.
		if (info instanceof MBeanAttributeInfo) {
			MBeanAttributeInfo a = (MBeanAttributeInfo) info;
			rt.type = a.getType();
			rt.readable = a.isReadable();
			rt.writable = a.isWritable();
		} else if (info instanceof MBeanOperationInfo) {
			MBeanOperationInfo o = (MBeanOperationInfo) info;
			rt.type = o.getReturnType();
			MBeanParameterInfo[] ps = o.getSignature();
			rt.signature = new String[ps.length];
			for (int i = 0; i < ps.length; i++) {
				rt.signature[i] = ps[i].getType();
			}
		}
		return rt;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public String[] getSignature() {
		return signature;
	}
}
