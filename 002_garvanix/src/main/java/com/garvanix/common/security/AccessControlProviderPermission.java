package com.garvanix.common.security;

import java.security.BasicPermission;
import java.security.Permission;

/**
 * Permission to plug access-control providers (such as an authorization service) into a service.
 */
public class AccessControlProviderPermission extends BasicPermission {
	private static final long serialVersionUID = 1L;

	public static final String REGISTER = "register";

	public AccessControlProviderPermission(String name) {
		super(name);
	}

	public static Permission getRegisterPermission() {
		return new AccessControlProviderPermission(REGISTER);
	}
}
