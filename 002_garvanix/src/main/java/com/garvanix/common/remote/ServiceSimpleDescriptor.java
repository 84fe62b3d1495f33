/*
 * Serializable bean describing a registered remote service: its name, the registering bundle's
 * name, string properties and method descriptors.
 */
package com.garvanix.common.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A registered service: its name, the bundle that registered it, its properties and methods.
 */
public class ServiceSimpleDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	String bundleName;
	/**
	 * Starts as an empty map so getProperties gives a usable map until setProperties replaces it.
	 * The setter does not guard against null.
	 */
	Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Null until setMethodDescriptors is called.
	 */
	MethodDescriptor[] methodDescriptors;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public MethodDescriptor[] getMethodDescriptors() {
		return methodDescriptors;
	}

	public void setMethodDescriptors(MethodDescriptor[] methodDescriptors) {
		this.methodDescriptors = methodDescriptors;
	}
}
