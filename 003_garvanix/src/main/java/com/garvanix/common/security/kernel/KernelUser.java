package com.garvanix.common.security.kernel;

import java.io.Serializable;

/**
 * A user of the framework itself (e.g. "jmx" for management calls), not one of the user directory.
 */
public class KernelUser implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
