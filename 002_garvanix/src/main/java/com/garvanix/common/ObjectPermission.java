package com.garvanix.common;

import java.security.Permission;
import java.util.Arrays;

/**
 * A permission on an object (e.g. an interface) and some of its methods. The name is the interface name; no method
 * (or "*") stands for every method. A permission implies another of the same class and name whose methods it holds.
 */
public class ObjectPermission extends Permission {
	private static final long serialVersionUID = 1L;
	protected String[] methods;

	public ObjectPermission(String name) {
		super(name);
		methods = new String[0];
	}

	public ObjectPermission(Class itf, String... methods) {
		super(itf.getName());
		this.methods = methods == null ? new String[0] : methods;
	}

	public String[] getMethods() {
		return methods;
	}

	@Override
	public boolean implies(Permission p) {
		if (p == null || p.getClass() != getClass() || !(getName().equals("*") || getName().equals(p.getName()))) {
			return false;
		}
		if (methods.length == 0 || hasMethod("*")) {
			return true;
		}
		for (String m : ((ObjectPermission) p).methods) {
			if (!hasMethod(m)) {
				return false;
			}
		}
		return ((ObjectPermission) p).methods.length > 0;
	}

	private boolean hasMethod(String m) {
		for (String s : methods) {
			if (s.equals(m)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && getName().equals(((ObjectPermission) o).getName())
				&& Arrays.equals(methods, ((ObjectPermission) o).methods);
	}

	@Override
	public int hashCode() {
		return getName().hashCode() * 31 + Arrays.hashCode(methods);
	}

	@Override
	public String getActions() {
		return String.join(",", methods);
	}
}
