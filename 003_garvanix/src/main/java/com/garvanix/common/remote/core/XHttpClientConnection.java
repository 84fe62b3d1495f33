package com.garvanix.common.remote.core;

import com.garvanix.common.remote.ServiceURL;

import java.io.IOException;

/**
 * The client side of an xhttp call: HTTP on the wire, marked as xhttp so that the server admits management calls.
 */
public class XHttpClientConnection extends HttpConnection {

	public XHttpClientConnection(ServiceURL url) throws IOException {
		super(url);
	}

	@Override
	protected String getRealUrl() {
		String u = requestURL.getTransportUrl();
		return u.startsWith("xhttp:") ? "http:" + u.substring("xhttp:".length()) : u;
	}
}
