/*
 * Answers an anonymous login. Each NameCallback gets the fixed anonymous id. Any other callback
 * makes handle throw UnsupportedCallbackException, and callbacks earlier in the array have already
 * been filled by then.
 */
package com.garvanix.common.security.auth.export;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's name callback with the anonymous user's id.
 */
public class AnonymousCallbackHandler implements CallbackHandler {
	public static final String ANONYMOUS = "$anonymous";

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback c : callbacks) {
			if (c instanceof NameCallback) {
				((NameCallback) c).setName(ANONYMOUS);
			} else {
				throw new UnsupportedCallbackException(c);
			}
		}
	}
}
