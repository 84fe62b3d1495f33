/*
 * Tests the rules the servlets of one web context share: how filter aliases match request paths
 * and become servlet URL patterns, how a request into WEB-INF or META-INF is answered depending on
 * its dispatcher type, and that a listener shared by several servlets hears the context once. The
 * ask helper wraps a recording GenericServlet in a ServletAdaptor, passes it proxy request and
 * response objects, and returns one string holding what the page and the response received.
 */
package com.garvanix.common.servlet.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.DispatcherType;
import javax.servlet.GenericServlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The rules the servlets of one web context share.
 */
public class ServletAdaptorTest {

	@Test
	public void filterAliasesMatchRequestPaths() {
		// A star-extension alias is expected to match the extension at any depth below its folder,
		// but not another extension or another folder.
		assertTrue(ServletAdaptor.matches("/app/*.jsf", "/app/a.jsf"));
		assertTrue(ServletAdaptor.matches("/app/*.jsf", "/app/sub/a.jsf"));
		assertFalse(ServletAdaptor.matches("/app/*.jsf", "/app/a.jsp"));
		assertFalse(ServletAdaptor.matches("/app/*.jsf", "/other/a.jsf"));
		// A plain alias matches itself and any path below it as a folder, but not a longer name
		// sharing its prefix, such as /app/facesx.
		assertTrue(ServletAdaptor.matches("/app/faces", "/app/faces"));
		assertTrue(ServletAdaptor.matches("/app/faces", "/app/faces/extensionResource/x.js"));
		assertFalse(ServletAdaptor.matches("/app/faces", "/app/facesx"));
		assertTrue(ServletAdaptor.matches("/app/faces/*", "/app/faces/x"));
		assertEquals("*.jsf", ServletAdaptor.urlPattern("*.jsf"));
		assertEquals("/faces/*", ServletAdaptor.urlPattern("faces"));
	}

	/** a request for /calc + path of the given dispatcher type, through the context /calc; what reached the page */
	static String ask(String path, final DispatcherType type) throws Exception {
		// One builder collects the page's and the response's calls, so a single string tells what
		// happened.
		final StringBuilder done = new StringBuilder();
		// The page appends ran, plus the include servlet path attribute when the request carries
		// one.
		ServletAdaptor a = new ServletAdaptor(null, "/site", "/calc", new GenericServlet() {
			public void service(ServletRequest req, ServletResponse res) {
				Object included = req.getAttribute("javax.servlet.include.servlet_path");
				done.append("ran").append(included == null ? "" : " " + included);
			}
		});
		final String servletPath = "/calc" + path;
		// The request proxy answers only getAttribute (the servlet path, and only for INCLUDE),
		// getDispatcherType and getServletPath; any other method returns null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ServletAdaptorTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getAttribute")) {
							return type == DispatcherType.INCLUDE ? servletPath : null;
						}
						return m.getName().equals("getDispatcherType") ? type
								: m.getName().equals("getServletPath") ? servletPath : null;
					}
				});
		// Each response call is recorded as its name plus its first argument, so sendError(404)
		// becomes sendError404.
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(ServletAdaptorTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						done.append(m.getName()).append(args == null ? "" : args[0]);
						return null;
					}
				});
		a.service(req, res);
		return done.toString();
	}

	@Test
	public void webInfAndMetaInfAreHiddenFromBrowsersButNotFromForwardsAndIncludes() throws Exception {
		// Direct browser requests into WEB-INF, or into meta-inf in lower case, are expected to
		// get 404 without the page running.
		assertEquals("sendError404", ask("/WEB-INF/secret.jsp", DispatcherType.REQUEST));
		assertEquals("sendError404", ask("/meta-inf/x.jsp", DispatcherType.REQUEST));
		// A forward to the same hidden path reaches the page.
		assertEquals("ran", ask("/WEB-INF/secret.jsp", DispatcherType.FORWARD));
		// an include's target as the web application names it
		assertEquals("ran /WEB-INF/part.jsp", ask("/WEB-INF/part.jsp", DispatcherType.INCLUDE));
		// The servlet path here is /calc/calc.jsp, an ordinary page, so it runs.
		assertEquals("ran", ask("/calc.jsp", DispatcherType.REQUEST));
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
		// Three starts reach the wrapped listener once, on the first.
		assertEquals("up ", heard.toString());
		for (int i = 0; i < 3; i++) {
			l.contextDestroyed(null);
		}
		// It hears the destroy only at the third stop, when the count of users falls back to zero.
		assertEquals("up down", heard.toString());
	}
}
