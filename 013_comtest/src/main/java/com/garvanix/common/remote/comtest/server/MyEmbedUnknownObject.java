/*
 * Serializable bean of a name and a member typed only as Object, so the held value keeps its
 * runtime type; toString shows both, null members as the text null.
 */
package com.garvanix.common.remote.comtest.server;

import java.io.Serializable;

/**
 * A bean with a member of undeclared type.
 */
public class MyEmbedUnknownObject implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	Object unknown;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getUnknown() {
		return unknown;
	}

	public void setUnknown(Object unknown) {
		this.unknown = unknown;
	}

	@Override
	public String toString() {
		return "MyEmbedUnknownObject[" + name + ", " + unknown + "]";
	}
}
