/*
 * Prepares JAAS security for tests by writing a users file and a JAAS configuration under
 * target/aas and pointing system properties at them, and binds a map-backed session and a request
 * to the current thread. securityOn has to run before any service that logs in reads the
 * configuration. securityOff clears only the security flag, leaving the login configuration
 * property set.
 */
package com.garvanix.common.remote.core.aas;

import com.garvanix.common.es.ISession;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.core.HttpConnection;
import com.garvanix.osgi.es.fwk.EasyServiceEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Security on, JAAS with the stand-in login module of stubs/ (users in target/aas/users.properties), and a session
 * and a request from 127.0.0.1 for the current thread.
 */
public class AasTestSupport {
	static final File DIR = new File("target/aas");

	public static void securityOn(boolean anonymous) throws Exception {
		DIR.mkdirs();
		// The anonymous line takes the argument's value; the other lines are read by the login
		// module named in the configuration.
		write("users.properties", "user.demo=demo\nuser.guest=guest\nip.127.0.0.1=demo\ncredential.ticket-1=demo\nanonymous="
				+ anonymous + "\n");
		// The EasyService entry makes that login module required and passes the absolute path of
		// the users file as its users option.
		write("jaas.config", "EasyService {\n com.garvanix.stubs.aas.SettingsFileLoginModule required users=\""
				+ new File(DIR, "users.properties").getAbsolutePath() + "\";\n};\n");
		System.setProperty("java.security.auth.login.config", new File(DIR, "jaas.config").getAbsolutePath());
		System.setProperty(EasyServiceEnv.SECURITY_ENABLED, "true");
	}

	public static void securityOff() {
		System.clearProperty(EasyServiceEnv.SECURITY_ENABLED);
	}

	static void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * @return the new session of the current thread
	 */
	public static ISession newSession(final String id) throws Exception {
		// Attributes live in this map, so each session starts empty and none is shared between
		// sessions.
		final Map<String, Object> attrs = new HashMap<String, Object>();
		ISession s = new ISession() {
			public Object getAttribute(String name) {
				return attrs.get(name);
			}

			public void setAttribute(String name, Object value) {
				attrs.put(name, value);
			}

			public void removeAttribute(String name) {
				attrs.remove(name);
			}

			public String getId() {
				return id;
			}
		};
		SessionContext.setSession(s);
		RequestContext.setRequest(new Request(Object.class, connection(Object.class), null, null, null));
		return s;
	}

	public static HttpConnection connection(Class<?> iface) throws Exception {
		return new HttpConnection(new ServiceURL("ws", "hessian", "http://127.0.0.1:1/easyservice/" + iface.getName()));
	}
}
