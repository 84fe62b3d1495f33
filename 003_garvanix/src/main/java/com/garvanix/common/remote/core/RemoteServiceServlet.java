/*
 * Turns each servlet request into an HttpConnection and hands it to the listener. If the
 * connection can't be built, the reply is 400 with the exception's message. For the listener call,
 * the thread's session and request contexts are replaced by adaptors of this request.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.es.HttpRequestAdaptor;
import com.garvanix.common.es.HttpSessionAdaptor;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.ISession;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.remote.IListener;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
		// Saved so that the finally block can restore them even when act throws.
		ISession oldSession = SessionContext.getSession();
		IRequest oldRequest = RequestContext.getRequest();
		// getSession() with no argument creates a session when the request has none, before the
		// adaptor wraps the request.
		req.getSession();
		SessionContext.setSession(new HttpSessionAdaptor(req));
		RequestContext.setRequest(new HttpRequestAdaptor(req));
		try {
			listener.act(conn);
		} finally {
			SessionContext.setSession(oldSession);
			RequestContext.setRequest(oldRequest);
		}
	}
}
