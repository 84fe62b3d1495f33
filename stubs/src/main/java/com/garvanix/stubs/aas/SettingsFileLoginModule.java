// Stand-in for the user directory's JAAS LoginModule (none ships with the project): users, addresses and credentials from a settings file.
package com.garvanix.stubs.aas;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Logs in against the properties file named by the option <code>users</code>:
 * <ul>
 * <li><code>user.&lt;name&gt;=&lt;password&gt;</code>: a login by name and password;</li>
 * <li><code>ip.&lt;address&gt;=&lt;name&gt;</code>: a login by the caller's address (callbacks remoteIp, localIp);</li>
 * <li><code>credential.&lt;text&gt;=&lt;name&gt;</code>: a login by credential (callback credential);</li>
 * <li><code>anonymous=true</code>: the anonymous login (name <code>$anonymous</code>, no password) is allowed.</li>
 * </ul>
 * The file is read at each login. The Subject gets a com.garvanix.common.security.UserPrincipal whose user is a map
 * with <code>id</code> (the name) and <code>ipUser</code>; that class is loaded by name, since the stand-ins are
 * built before the framework.
 */
public class SettingsFileLoginModule implements LoginModule {
	public static final String ANONYMOUS = "$anonymous";
	static final String PRINCIPAL_CLASS = "com.garvanix.common.security.UserPrincipal";
	Subject subject;
	CallbackHandler handler;
	String usersFile;
	Principal principal;
	boolean committed;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.subject = subject;
		this.handler = callbackHandler;
		this.usersFile = (String) options.get("users");
	}

	public boolean login() throws LoginException {
		Properties users = new Properties();
		try {
			InputStream in = new FileInputStream(usersFile);
			try {
				users.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new LoginException("can't read the users file " + usersFile + ": " + e);
		}
		NameCallback name = new NameCallback("name");
		PasswordCallback password = new PasswordCallback("password", false);
		TextInputCallback remoteIp = new TextInputCallback("remoteIp");
		TextInputCallback localIp = new TextInputCallback("localIp");
		TextInputCallback credential = new TextInputCallback("credential");
		String id;
		boolean ipUser = false;
		if (ask(name, password)) {
			String pw = users.getProperty("user." + name.getName());
			if (pw == null || password.getPassword() == null || !pw.equals(new String(password.getPassword()))) {
				throw new FailedLoginException("wrong user name or password");
			}
			id = name.getName();
		} else if (ask(name)) {
			if (!ANONYMOUS.equals(name.getName()) || !Boolean.parseBoolean(users.getProperty("anonymous"))) {
				throw new FailedLoginException("no anonymous login");
			}
			id = ANONYMOUS;
		} else if (ask(remoteIp, localIp)) {
			id = users.getProperty("ip." + remoteIp.getText());
			ipUser = true;
			if (id == null) {
				throw new FailedLoginException("no user for the address " + remoteIp.getText());
			}
		} else if (ask(credential)) {
			id = users.getProperty("credential." + credential.getText());
			if (id == null) {
				throw new FailedLoginException("unknown credential");
			}
		} else {
			throw new LoginException("the callback handler gives no name, address or credential");
		}
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", id);
		user.put("ipUser", Boolean.valueOf(ipUser));
		try {
			principal = (Principal) Class.forName(PRINCIPAL_CLASS).getConstructor(String.class, Object.class)
					.newInstance(id, user);
		} catch (Exception e) {
			throw new LoginException("can't make the principal: " + e);
		}
		return true;
	}

	boolean ask(Callback... callbacks) throws LoginException {
		try {
			handler.handle(callbacks);
			return true;
		} catch (UnsupportedCallbackException e) {
			return false;
		} catch (IOException e) {
			throw new LoginException(e.toString());
		}
	}

	public boolean commit() throws LoginException {
		if (principal == null) {
			return false;
		}
		subject.getPrincipals().add(principal);
		committed = true;
		return true;
	}

	public boolean abort() throws LoginException {
		boolean loggedIn = principal != null;
		logout();
		return loggedIn;
	}

	public boolean logout() throws LoginException {
		if (committed) {
			subject.getPrincipals().remove(principal);
		}
		principal = null;
		committed = false;
		return true;
	}
}
