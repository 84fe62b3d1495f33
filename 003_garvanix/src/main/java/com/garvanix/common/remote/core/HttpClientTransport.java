/*
 * A client-only ITransport: getConnection builds a fresh HttpConnection for every call and passes
 * on the locale if one was set. The listening methods refuse.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IListener;
import com.garvanix.common.remote.ITransport;
import com.garvanix.common.remote.ServiceURL;

import java.io.IOException;
import java.util.Locale;

/**
 * The client "http" transport: each call gets a new {@link HttpConnection}.
 */
public class HttpClientTransport implements ITransport {
	protected Locale locale;

	public IConnection getConnection(ServiceURL url) throws IOException {
		HttpConnection c = new HttpConnection(url);
		// A null locale leaves the connection's own default untouched.
		if (locale != null) {
			c.setLocale(locale);
		}
		return c;
	}

	public String getProtocol() {
		return "http";
	}

	/**
	 * Returns false for every port, matching the listenAt methods below, which always throw
	 * IOException.
	 */
	public boolean isListeningAt(int port) {
		return false;
	}

	public void listenAt(int port, IListener listener) throws IOException {
		throw new IOException("a client transport does not listen");
	}

	public void listenAt(IListener listener) throws IOException {
		throw new IOException("a client transport does not listen");
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
