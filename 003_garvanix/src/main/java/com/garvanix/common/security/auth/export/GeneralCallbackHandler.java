package com.garvanix.common.security.auth.export;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands a credential (e.g. an artifact) to a login module: a text callback with prompt "credential" gets its text
 * form; a module that needs the object itself takes it from {@link #getCredential()}.
 */
public class GeneralCallbackHandler implements CallbackHandler {
	public static final String CREDENTIAL = "credential";
	Object credential;

	public GeneralCallbackHandler(Object credential) {
		this.credential = credential;
	}

	public Object getCredential() {
		return credential;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback c : callbacks) {
			if (c instanceof TextInputCallback && CREDENTIAL.equals(((TextInputCallback) c).getPrompt())) {
				((TextInputCallback) c).setText(credential == null ? null : credential.toString());
			} else {
				throw new UnsupportedCallbackException(c);
			}
		}
	}
}
