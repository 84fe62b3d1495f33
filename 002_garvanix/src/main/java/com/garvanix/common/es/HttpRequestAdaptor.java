/*
 * Presents a servlet request through the IRequest interface by forwarding each call to the wrapped
 * HttpServletRequest. Attributes live in the request's own attribute map, so they disappear when
 * the container discards the request.
 */
package com.garvanix.common.es;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request as the thread's {@link IRequest}.
 */
public class HttpRequestAdaptor implements IRequest {
	HttpServletRequest request;

	public HttpRequestAdaptor(HttpServletRequest request) {
		this.request = request;
	}

	public Object getAttribute(String n) {
		return request.getAttribute(n);
	}

	public void setAttribute(String n, Object value) {
		request.setAttribute(n, value);
	}

	public void removeAttribute(String n) {
		request.removeAttribute(n);
	}

	public Enumeration getAttributeNames() {
		return request.getAttributeNames();
	}

	public String getId() {
		// The id is the session id the client sent with the request. It may be null, and it is not
		// checked against a live session.
		return request.getRequestedSessionId();
	}

	public String getLocalIp() {
		return request.getLocalAddr();
	}

	public String getRemoteIp() {
		return request.getRemoteAddr();
	}

	public Locale getLocale() {
		return request.getLocale();
	}

	/**
	 * The container ends the HTTP request itself.
	 */
	public void release() {
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	public String getUserAgent() {
		return request.getHeader("User-Agent");
	}
}
