/*
 * Runs HTTP on the server side. On activation it registers itself with the remote service register
 * under its protocol. It then builds a Listener wired to the injected log, discoverer, message
 * station and async context manager, and mounts a RemoteServiceServlet for that Listener at ALIAS
 * on the HttpService. Deactivation unregisters the servlet only if a listener was mounted, then
 * leaves the register. The listener field is the state that tells isListeningAt and deactivate
 * whether the servlet is up.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.log.ILog;
import com.garvanix.common.remote.IListener;
import com.garvanix.common.remote.IRemoteServiceDiscoverer;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.ITransport;
import com.garvanix.common.remote.comet.IAsynContextManager;
import com.garvanix.common.remote.comet.IAsynMessageStation;

import java.io.IOException;

import javax.servlet.ServletException;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The server "http" transport: it registers the {@link RemoteServiceServlet} of a {@link Listener} at
 * <code>/easyservice</code> on the OSGi HttpService; as a client it connects like {@link HttpClientTransport}.
 */
@EasyService(properties = @Property(name = "protocol", value = "http"), interfaces = ITransport.class)
public class HttpTransport extends HttpClientTransport {
	public static final String ALIAS = "/easyservice";
	@ESRef
	HttpService httpService;
	@ESRef
	IRemoteServiceRegister register;
	@ESRef
	ILog log;
	@ESRef
	IRemoteServiceDiscoverer discoverer;
	@ESRef
	IAsynContextManager asynContextManager;
	@ESRef
	IAsynMessageStation messageStation;
	IListener listener;

	protected void activate(ComponentContext context) throws IOException {
		// The transport is registered before the servlet is mounted, so an IOException from
		// listenAt leaves activate after the registration has already happened.
		register.register(getProtocol(), this);
		Listener l = new Listener(register);
		l.log = log;
		l.discoverer = discoverer;
		l.messageStation = messageStation;
		l.setAsynContextProvider(asynContextManager);
		listenAt(l);
	}

	protected void deactivate(ComponentContext context) {
		if (listener != null) {
			httpService.unregister(ALIAS);
			listener = null;
		}
		register.unregister(getProtocol(), this);
	}

	@Override
	public boolean isListeningAt(int port) {
		// The port is compared as text with the HttpService port system property. When that
		// property is unset, no port matches.
		return listener != null && String.valueOf(port).equals(System.getProperty("org.osgi.service.http.port"));
	}

	/**
	 * The port is the HttpService's (property org.osgi.service.http.port).
	 */
	@Override
	public void listenAt(int port, IListener listener) throws IOException {
		if (!String.valueOf(port).equals(System.getProperty("org.osgi.service.http.port"))) {
			throw new IOException("the HttpService does not listen at " + port);
		}
		listenAt(listener);
	}

	@Override
	public synchronized void listenAt(IListener listener) throws IOException {
		// The listener field is set only after registerServlet returns, so a failed registration
		// leaves the field unchanged.
		try {
			httpService.registerServlet(ALIAS, new RemoteServiceServlet(listener), null, null);
			this.listener = listener;
		} catch (ServletException e) {
			// Servlet failures and namespace failures, such as ALIAS already being taken, are both
			// rethrown as IOException, keeping their message and cause.
			throw new IOException(e.getMessage(), e);
		} catch (NamespaceException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
