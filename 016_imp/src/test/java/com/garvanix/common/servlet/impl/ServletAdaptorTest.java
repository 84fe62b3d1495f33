package com.garvanix.common.servlet.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.junit.Test;

/**
 * The rules the servlets of one web context share.
 */
public class ServletAdaptorTest {

	@Test
	public void filterAliasesMatchRequestPaths() {
		assertTrue(ServletAdaptor.matches("/app/*.jsf", "/app/a.jsf"));
		assertTrue(ServletAdaptor.matches("/app/*.jsf", "/app/sub/a.jsf"));
		assertFalse(ServletAdaptor.matches("/app/*.jsf", "/app/a.jsp"));
		assertFalse(ServletAdaptor.matches("/app/*.jsf", "/other/a.jsf"));
		assertTrue(ServletAdaptor.matches("/app/faces", "/app/faces"));
		assertTrue(ServletAdaptor.matches("/app/faces", "/app/faces/extensionResource/x.js"));
		assertFalse(ServletAdaptor.matches("/app/faces", "/app/facesx"));
		assertTrue(ServletAdaptor.matches("/app/faces/*", "/app/faces/x"));
		assertEquals("*.jsf", ServletAdaptor.urlPattern("*.jsf"));
		assertEquals("/faces/*", ServletAdaptor.urlPattern("faces"));
	}

	@Test
	public void aSharedListenerHearsTheContextOnce() {
		final StringBuilder heard = new StringBuilder();
		ServletContextListenerAdaptor l = new ServletContextListenerAdaptor(new ServletContextListener() {
			public void contextInitialized(ServletContextEvent e) {
				heard.append("up ");
			}

			public void contextDestroyed(ServletContextEvent e) {
				heard.append("down");
			}
		});
		// three servlets of one context start, then stop
		for (int i = 0; i < 3; i++) {
			l.contextInitialized(null);
		}
		assertEquals("up ", heard.toString());
		for (int i = 0; i < 3; i++) {
			l.contextDestroyed(null);
		}
		assertEquals("up down", heard.toString());
	}
}
