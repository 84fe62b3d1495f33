/*
 * Serializable bean describing one remote method, with its return type and parameter types held as
 * strings, so it can be sent to clients without loading the classes. params stays null until
 * setParams is called.
 */
package com.garvanix.common.remote;

import java.io.Serializable;

/**
 * A method of a remote service: name, return type and parameters.
 */
public class MethodDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	String returnType;
	ParamDescriptor[] params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public ParamDescriptor[] getParams() {
		return params;
	}

	public void setParams(ParamDescriptor[] params) {
		this.params = params;
	}
}
