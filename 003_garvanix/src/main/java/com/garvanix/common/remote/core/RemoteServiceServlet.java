package com.garvanix.common.remote.core;

import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.ISession;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.remote.IListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves <code>/easyservice/&lt;interface&gt;[/&lt;method&gt;]</code>: each request becomes an
 * {@link HttpConnection} handed to the listener, with the HTTP session and request as the thread's
 * {@link SessionContext} and {@link RequestContext}.
 */
public class RemoteServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	final IListener listener;

	public RemoteServiceServlet(IListener listener) {
		this.listener = listener;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HttpConnection conn;
		try {
			conn = new HttpConnection(req, resp);
		} catch (MalformedURLException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		ISession oldSession = SessionContext.getSession();
		IRequest oldRequest = RequestContext.getRequest();
		SessionContext.setSession(new SessionAdapter(req.getSession()));
		RequestContext.setRequest(new RequestAdapter(req));
		try {
			listener.act(conn);
		} finally {
			SessionContext.setSession(oldSession);
			RequestContext.setRequest(oldRequest);
		}
	}

	static class SessionAdapter implements ISession {
		final HttpSession session;

		SessionAdapter(HttpSession session) {
			this.session = session;
		}

		public Object getAttribute(String name) {
			return session.getAttribute(name);
		}

		public void setAttribute(String name, Object value) {
			session.setAttribute(name, value);
		}

		public void removeAttribute(String name) {
			session.removeAttribute(name);
		}

		public String getId() {
			return session.getId();
		}
	}

	static class RequestAdapter implements IRequest {
		final HttpServletRequest request;

		RequestAdapter(HttpServletRequest request) {
			this.request = request;
		}

		public Object getAttribute(String name) {
			return request.getAttribute(name);
		}

		public void setAttribute(String name, Object value) {
			request.setAttribute(name, value);
		}

		public void removeAttribute(String name) {
			request.removeAttribute(name);
		}

		public Enumeration getAttributeNames() {
			return request.getAttributeNames();
		}

		public String getId() {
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
}
