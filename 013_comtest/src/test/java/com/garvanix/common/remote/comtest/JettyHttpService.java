package com.garvanix.common.remote.comtest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/**
 * The OSGi HttpService on an embedded Jetty at 127.0.0.1 (with HTTP sessions), for running the remote components
 * outside OSGi.
 */
public class JettyHttpService implements HttpService {
	final Server server = new Server();
	final ServerConnector connector = new ServerConnector(server);
	final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

	public JettyHttpService(int port) {
		connector.setHost("127.0.0.1");
		// Port 0 asks for any free port; the real one is known only after start.
		connector.setPort(port);
		server.addConnector(connector);
		context.setContextPath("/");
		server.setHandler(context);
	}

	public void start() throws Exception {
		server.start();
	}

	public int getPort() {
		return connector.getLocalPort();
	}

	/**
	 * The remote servlet is registered without init parameters.
	 */
	public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext ctx) {
		context.addServlet(new ServletHolder(servlet), alias + "/*");
	}

	public void registerResources(String alias, final String name, final HttpContext ctx) {
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// The request path below the alias is appended to the resource name: for name
				// "/web" and path info "/a.js", "/web/a.js" is looked up. Path info is null when
				// the alias itself is requested.
				URL u = ctx.getResource(name + (req.getPathInfo() == null ? "" : req.getPathInfo()));
				if (u == null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				String mt = ctx.getMimeType(u.getPath());
				// The HttpContext's MIME type is used first, and the servlet context's mapping by
				// file extension is the fallback.
				resp.setContentType(mt != null ? mt : getServletContext().getMimeType(u.getPath()));
				InputStream in = u.openStream();
				OutputStream out = resp.getOutputStream();
				byte[] buf = new byte[4096];
				// Copies in 4096-byte chunks until read returns -1; with a non-empty buffer, read
				// never returns 0.
				for (int c; (c = in.read(buf)) > 0;) {
					out.write(buf, 0, c);
				}
				in.close();
			}
		}), alias + "/*");
	}

	public void unregister(String alias) {
		List<ServletMapping> keep = new ArrayList<ServletMapping>();
		for (ServletMapping m : context.getServletHandler().getServletMappings()) {
			// Only the mappings are filtered; the servlet holder stays in the handler but no path
			// reaches it anymore.
			if (!m.containsPathSpec(alias + "/*")) {
				keep.add(m);
			}
		}
		context.getServletHandler().setServletMappings(keep.toArray(new ServletMapping[keep.size()]));
	}

	public HttpContext createDefaultHttpContext() {
		return new HttpContext() {
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
				return true;
			}

			public URL getResource(String name) {
				// ClassLoader.getResource takes names without a leading slash, so "/web/a.js" is
				// looked up as "web/a.js" in this class's loader.
				return getClass().getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
			}

			public String getMimeType(String name) {
				// Returning null makes resource requests fall back to the servlet context's MIME
				// mapping.
				return null;
			}
		};
	}
}
