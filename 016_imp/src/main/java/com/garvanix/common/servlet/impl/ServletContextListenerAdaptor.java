package com.garvanix.common.servlet.impl;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * One context listener shared by all servlets of a context: it hears contextInitialized when the first of
 * them starts and contextDestroyed when the last of them stops.
 */
public class ServletContextListenerAdaptor implements ServletContextListener {
	protected ServletContextListener listener;
	protected int users;

	public ServletContextListenerAdaptor(ServletContextListener listener) {
		this.listener = listener;
	}

	public synchronized void contextInitialized(ServletContextEvent event) {
		if (users++ == 0) {
			listener.contextInitialized(event);
		}
	}

	public synchronized void contextDestroyed(ServletContextEvent event) {
		if (users > 0 && --users == 0) {
			listener.contextDestroyed(event);
		}
	}
}
