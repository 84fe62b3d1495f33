package com.garvanix.common.security.auth;

import java.io.Serializable;

/**
 * The state of a session's login: its type (bits: 1 anonymous, 2 ip, 4 name and password, 8 credential), the
 * artifact and the addresses of both ends.
 */
public class LoginStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	int type;
	String artifact;
	String loginIp;
	String serverIp;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getArtifact() {
		return artifact;
	}

	public void setArtifact(String artifact) {
		this.artifact = artifact;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
}
