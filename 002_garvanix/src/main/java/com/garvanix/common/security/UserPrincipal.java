/*
 * Equality and hash rest on the name alone, read through getName() so a subclass's name rule
 * applies; the user object plays no part, so two principals with the same name and different users
 * are equal.
 */
package com.garvanix.common.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal a login module puts into the Subject; it carries the user object of the login.
 */
public class UserPrincipal implements Principal, Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	Object user;

	public UserPrincipal() {
	}

	public UserPrincipal(String name, Object user) {
		this.name = name;
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getUser() {
		return user;
	}

	public void setUser(Object user) {
		this.user = user;
	}

	@Override
	public boolean equals(Object o) {
		// A null name makes the principal unequal to everything, itself included.
		return o instanceof UserPrincipal && getName() != null && getName().equals(((UserPrincipal) o).getName());
	}

	@Override
	public int hashCode() {
		return getName() == null ? 0 : getName().hashCode();
	}

	@Override
	public String toString() {
		return "UserPrincipal[" + name + "]";
	}
}
