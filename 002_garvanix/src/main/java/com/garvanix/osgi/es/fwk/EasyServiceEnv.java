package com.garvanix.osgi.es.fwk;

/**
 * Framework settings, read from system (or framework) properties:
 * <ul>
 * <li><code>es.security.enabled</code>: calls need a logged-in Subject (default false);</li>
 * <li><code>es.security.loginEntry</code>: the JAAS login configuration entry (default EasyService).</li>
 * </ul>
 */
public class EasyServiceEnv {
	public static final String SECURITY_ENABLED = "es.security.enabled";
	public static final String LOGIN_ENTRY = "es.security.loginEntry";
	private static final EasyServiceEnv env = new EasyServiceEnv();

	public static EasyServiceEnv getEasyServiceEnv() {
		return env;
	}

	public boolean isSecurityConfigEnabled() {
		return Boolean.parseBoolean(System.getProperty(SECURITY_ENABLED, "false"));
	}

	public String getLoginEntryName() {
		return System.getProperty(LOGIN_ENTRY, "EasyService");
	}
}
