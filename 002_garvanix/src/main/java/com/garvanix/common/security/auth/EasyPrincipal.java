package com.garvanix.common.security.auth;

import com.garvanix.common.security.UserPrincipal;

/**
 * The principal the framework itself puts into a Subject (e.g. the kernel user of JMX calls); its name is the
 * user's when none is set.
 */
public class EasyPrincipal extends UserPrincipal {
	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		String n = super.getName();
		return n != null || getUser() == null ? n : getUser().toString();
	}
}
