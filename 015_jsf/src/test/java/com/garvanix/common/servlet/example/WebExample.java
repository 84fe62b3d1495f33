/*
 * An OSGi component that, on activation, records its bundle, puts up both web contexts and
 * registers an admin servlet. Deactivation removes the servlet first and then the contexts.
 */
package com.garvanix.common.servlet.example;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.servlet.jsf.IJsfService;
import com.garvanix.common.servlet.jsp.IJspService;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;

/**
 * The example web bundle: its folder web/app is the JSP context /app, web/faces the JSF application
 * /faces-app; POST /example-admin?do=unregister|register takes them down or puts them up again.
 */
@EasyService(noservice = true)
public class WebExample {
	@ESRef
	IJspService jspService;

	@ESRef
	IJsfService jsfService;

	@ESRef
	HttpService httpService;

	Bundle bundle;

	protected void activate(ComponentContext ctx) throws Exception {
		// The bundle is stored before register runs, because register reads it, and so do later
		// calls from the servlet.
		bundle = ctx.getBundleContext().getBundle();
		register();
		// The admin servlet is registered with a null HttpContext, so the HttpService uses its
		// default one. Any value of do other than register, including none at all, unregisters.
		httpService.registerServlet("/example-admin", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				try {
					if ("register".equals(req.getParameter("do"))) {
						register();
					} else {
						unregister();
					}
				} catch (Exception e) {
					// Failures of register are wrapped because doPost may throw only IOException
					// here.
					throw new IOException(e);
				}
				// The reply echoes the parameter, so a request with no do prints "null done".
				resp.getWriter().println(req.getParameter("do") + " done");
			}
		}, null, null);
	}

	protected void deactivate(ComponentContext ctx) {
		httpService.unregister("/example-admin");
		unregister();
	}

	void register() throws Exception {
		jspService.registerJspContext(bundle, "/app", "/web/app", null);
		jsfService.registerJsfContext(bundle, null, "/faces-app", "/web/faces", null);
	}

	void unregister() {
		jspService.unregisterJspContext("/app");
		jsfService.unregisterJsfContext("/faces-app");
	}
}
