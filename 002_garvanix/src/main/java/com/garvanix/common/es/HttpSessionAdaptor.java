package com.garvanix.common.es;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The HTTP session of a request as the thread's {@link ISession}; created only when something is stored.
 */
public class HttpSessionAdaptor implements ISession {
	HttpServletRequest request;

	public HttpSessionAdaptor(HttpServletRequest request) {
		this.request = request;
	}

	public Object getAttribute(String n) {
		HttpSession s = request.getSession(false);
		return s == null ? null : s.getAttribute(n);
	}

	public void setAttribute(String n, Object value) {
		request.getSession(true).setAttribute(n, value);
	}

	public void removeAttribute(String n) {
		HttpSession s = request.getSession(false);
		if (s != null) {
			s.removeAttribute(n);
		}
	}

	public String getId() {
		return request.getSession(true).getId();
	}
}
