package com.garvanix.common.remote;

import java.io.Serializable;

/**
 * A parameter of a remote method: its name and type.
 */
public class ParamDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
