/*
 * Supplies a request's remote and local addresses to a login module through TextInputCallbacks,
 * choosing which one by the callback's prompt.
 */
package com.garvanix.common.security.auth.export;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's text callbacks with the addresses of the request: prompt "remoteIp" or "localIp".
 */
public class IPCallbackHandler implements CallbackHandler {
	public static final String REMOTE_IP = "remoteIp";
	public static final String LOCAL_IP = "localIp";
	/**
	 * Either address may be null; it is set as the text unchanged.
	 */
	String remoteIp;
	String localIp;

	public IPCallbackHandler(String remoteIp, String localIp) {
		this.remoteIp = remoteIp;
		this.localIp = localIp;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback c : callbacks) {
			// Prompts are compared exactly and case-sensitively. A TextInputCallback with any
			// other prompt, or any other kind of callback, throws at the first one met.
			if (c instanceof TextInputCallback && REMOTE_IP.equals(((TextInputCallback) c).getPrompt())) {
				((TextInputCallback) c).setText(remoteIp);
			} else if (c instanceof TextInputCallback && LOCAL_IP.equals(((TextInputCallback) c).getPrompt())) {
				((TextInputCallback) c).setText(localIp);
			} else {
				throw new UnsupportedCallbackException(c);
			}
		}
	}
}
