/*
 * Adds the user to a LoginStatus and tests bits of the inherited type. isAmLogin checks bit 1 and
 * isIpLogin checks bit 2, so type 3 makes both true.
 */
package com.garvanix.common.security.auth;

/**
 * A login status with the logged-in user.
 */
public class LoginFullStatus extends LoginStatus {
	private static final long serialVersionUID = 1L;
	Object user;

	public Object getUser() {
		return user;
	}

	public void setUser(Object user) {
		this.user = user;
	}

	public boolean isAmLogin() {
		return (type & 1) != 0;
	}

	public boolean isIpLogin() {
		return (type & 2) != 0;
	}
}
