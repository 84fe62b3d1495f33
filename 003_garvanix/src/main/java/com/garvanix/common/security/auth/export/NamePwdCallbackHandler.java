/*
 * Fills name and password callbacks from the user and password given at construction, and refuses
 * any other kind of callback.
 */
package com.garvanix.common.security.auth.export;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's name and password callbacks.
 */
public class NamePwdCallbackHandler implements CallbackHandler {
	String user;
	String password;

	public NamePwdCallbackHandler(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback c : callbacks) {
			// A null password leaves the PasswordCallback holding null rather than an empty array;
			// otherwise it gets a new char array from toCharArray.
			if (c instanceof NameCallback) {
				((NameCallback) c).setName(user);
			} else if (c instanceof PasswordCallback) {
				((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(c);
			}
		}
	}
}
