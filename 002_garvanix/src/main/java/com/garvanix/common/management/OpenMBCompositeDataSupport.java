/*
 * Copies the name, description and parameters of an open-MBean constructor description into
 * serialisable fields. Only getInstance fills them, since there are no setters.
 */
package com.garvanix.common.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanParameterInfo;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;

/**
 * A serialisable copy of an open-MBean constructor description: its name, description and parameters.
 */
public class OpenMBCompositeDataSupport implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	String description;
	List<String> parameterNames = new ArrayList<String>();
	List<String> parameterTypes = new ArrayList<String>();

	public static OpenMBCompositeDataSupport getInstance(OpenMBeanConstructorInfoSupport info) {
		OpenMBCompositeDataSupport rt = new OpenMBCompositeDataSupport();
		rt.name = info.getName();
		rt.description = info.getDescription();
		// Names and types go into two lists filled together, so index i of each list describes the
		// same parameter. A constructor with no parameters leaves both lists empty.
		for (MBeanParameterInfo p : info.getSignature()) {
			rt.parameterNames.add(p.getName());
			rt.parameterTypes.add(p.getType());
		}
		return rt;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getParameterNames() {
		return parameterNames;
	}

	public List<String> getParameterTypes() {
		return parameterTypes;
	}
}
