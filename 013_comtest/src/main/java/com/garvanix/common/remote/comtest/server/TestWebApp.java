/*
 * Publishes this bundle's testWebApp resources on the HttpService while the component is active.
 * activate needs httpService injected first; deactivate gives up the alias that activate claimed.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Serves the static pages of this bundle's testWebApp folder at /testWebApp.
 */
@EasyService(noservice = true)
public class TestWebApp {
	public static final String ALIAS = "/testWebApp";
	@ESRef
	HttpService httpService;

	protected void activate(ComponentContext context) throws NamespaceException {
		// Alias and resource name are equal, so a request for /testWebApp/x asks the context for
		// /testWebApp/x.
		httpService.registerResources(ALIAS, ALIAS, new HttpContext() {
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Every request is let through.
				return true;
			}

			public URL getResource(String name) {
				return TestWebApp.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
			}

			public String getMimeType(String name) {
				return null;
			}
		});
	}

	protected void deactivate(ComponentContext context) {
		httpService.unregister(ALIAS);
	}
}
