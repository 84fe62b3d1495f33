package com.garvanix.common.remote.core.comet;

import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.comet.IAsynContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletRequest;

/**
 * A subscription call suspended as a servlet async request. It is answered through its binding (attributes
 * {@link IBinding}, {@link IConnection} and {@link Response} by class name) with the published content on
 * {@link #resume()}, or with a null result when the timeout passes first.
 */
public class ServletAsynContext implements IAsynContext, AsyncListener {
	static final int CREATED = 0, STARTED = 1, DONE = 2;
	final ServletRequest request;
	final Map<String, Object> attributes = new HashMap<String, Object>();
	AsyncContext asyncContext;
	long timeout;
	Object result;
	int state = CREATED;

	public ServletAsynContext(ServletRequest request) {
		this.request = request;
	}

	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public synchronized void start() {
		asyncContext = request.startAsync();
		asyncContext.setTimeout(timeout);
		asyncContext.addListener(this);
		state = STARTED;
	}

	public synchronized boolean isCreated() {
		return state == CREATED;
	}

	public synchronized boolean isStarted() {
		return state == STARTED;
	}

	public synchronized void setResult(Object result) {
		this.result = result;
	}

	public synchronized void resume() {
		if (state != STARTED) {
			return;
		}
		state = DONE;
		try {
			Response resp = (Response) attributes.get(Response.class.getName());
			resp.setResult(result);
			((IBinding) attributes.get(IBinding.class.getName())).replyResponse(
					(IConnection) attributes.get(IConnection.class.getName()), resp);
		} catch (IOException e) {
			// the client has gone
		} finally {
			asyncContext.complete();
		}
	}

	public void onTimeout(AsyncEvent event) {
		resume();
	}

	public void onComplete(AsyncEvent event) {
	}

	public void onError(AsyncEvent event) {
		synchronized (this) {
			state = DONE;
		}
	}

	public void onStartAsync(AsyncEvent event) {
	}
}
