/*
 * The setters configure the adaptor. init then wraps the container's ServletContext in a proxy,
 * collects TLDs, may generate a web.xml, and starts the shared listeners, the filters and the
 * delegate. service rewraps each request and response and blocks direct WEB-INF and META-INF
 * access. It then picks the filters whose alias matches and runs them with the delegate as one
 * Chain, under the thread state that init also sets. destroy stops everything in reverse, and the
 * use counts in the shared adapters ensure only the last servlet of a context truly ends listeners
 * and filters.
 */
package com.garvanix.common.servlet.impl;

import com.garvanix.common.es.HttpRequestAdaptor;
import com.garvanix.common.es.HttpSessionAdaptor;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.ISession;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.es.SessionContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

/**
 * Puts one servlet of a web context (a folder <code>name</code> of a bundle served under the URL prefix
 * <code>uri</code>) on the HttpService. The servlet sees a web application whose context path is
 * <code>uri</code>: its ServletContext has the context's init parameters and attributes, the bundle folder as
 * its resources and dispatches inside <code>uri</code>; the context listeners and filters shared by the
 * servlets of the context run once; <code>init</code>, <code>service</code> and <code>destroy</code> run with
 * the context's class loader as the thread's context class loader; each request is the thread's
 * {@link RequestContext} and its HTTP session the {@link SessionContext}.
 */
public class ServletAdaptor implements Servlet {
	/** context attribute: the TLD URLs the pages may use, shown to the JSP engine under {@link #TLD_DIR} */
	public static final String TLDS_ATTRIBUTE = "com.garvanix.common.servlet.jsf.myfaces.tlds";
	/**
	 * TLDs are published here by file name, so x.tld is reachable as /WEB-INF/tlds/x.tld.
	 */
	public static final String TLD_DIR = "/WEB-INF/tlds/";
	/**
	 * context attributes: servlet class names and lists of filter class names keyed by their pattern relative to
	 * <code>uri</code>; a context whose folder has no WEB-INF/web.xml is shown one that declares them (MyFaces and
	 * Tomahawk look for their servlet and filter mappings there)
	 */
	public static final String SERVLET_MAPPING_ATTRIBUTE = "com.garvanix.common.servlet.servletmapping";
	public static final String FILTER_MAPPING_ATTRIBUTE = "com.garvanix.common.servlet.filtermapping";
	/**
	 * Looked up in the bundle folder first; only when absent there does getResource return the
	 * generated document.
	 */
	public static final String WEB_XML = "/WEB-INF/web.xml";

	protected Bundle bundle;
	protected String name;
	protected String uri;
	protected Servlet delegate;
	/**
	 * Only Boolean.TRUE runs requests under the session's Subject; null and false do not.
	 */
	protected Boolean keepSecurity;
	/**
	 * The alias this servlet is registered under; getServletPath and getPathInfo read it without a
	 * null check, so it has to be set before requests arrive.
	 */
	protected String pattern;
	protected Properties contextInitParams;
	/**
	 * Filters keyed by alias; one FilterAdapter may be listed for several servlets, and its use
	 * count keeps the real init and destroy to one call each.
	 */
	protected Map<String, List<FilterAdapter>> fitlerMap;
	/**
	 * Started in list order by init and stopped in reverse order by destroy.
	 */
	protected List<ServletContextListenerAdaptor> listeners;
	/**
	 * When null, the thread's own context class loader is left in place.
	 */
	protected ClassLoader loader;
	/**
	 * Consulted only for names the HttpService context has no attribute for.
	 */
	protected Map<String, Object> contextAttributes;

	protected ServletConfig config;
	protected ServletContext context;
	protected BundleEntryHttpContext resources;
	/**
	 * Keys are paths under TLD_DIR; filled during init.
	 */
	protected Map<String, URL> tlds = new HashMap<String, URL>();
	/**
	 * Stays null unless init generated a web.xml.
	 */
	protected URL webXml;

	public ServletAdaptor(Bundle b, String name, String uri, Servlet delegate) {
		this.bundle = b;
		this.name = name;
		this.uri = uri;
		this.delegate = delegate;
		this.resources = new BundleEntryHttpContext(b, name);
	}

	public void init(ServletConfig cfg) throws ServletException {
		this.config = cfg;
		// The proxy is built before listeners and filters start, so all of them and the delegate
		// see one context object.
		this.context = (ServletContext) Proxy.newProxyInstance(ServletAdaptor.class.getClassLoader(),
				new Class[] { ServletContext.class }, new ContextHandler(cfg.getServletContext()));
		if (contextAttributes != null && contextAttributes.get(TLDS_ATTRIBUTE) instanceof Collection) {
			for (Object o : (Collection<?>) contextAttributes.get(TLDS_ATTRIBUTE)) {
				URL u = (URL) o;
				// Keeps the last path segment only: .../META-INF/x.tld becomes x.tld.
				String file = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
				// Clashing file names get underscores prepended: a second x.tld becomes _x.tld, a
				// third __x.tld.
				while (tlds.containsKey(TLD_DIR + file)) {
					file = "_" + file;
				}
				tlds.put(TLD_DIR + file, u);
			}
		}
		// Generated only when servlet mappings are given and the folder has no web.xml of its own;
		// a real one always wins.
		if (contextAttributes != null && contextAttributes.get(SERVLET_MAPPING_ATTRIBUTE) != null
				&& resources.getResource(WEB_XML) == null) {
			webXml = webXml();
		}
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// Listeners, filters and the delegate start with the context's loader; the finally
		// restores the caller's loader even if one of them throws.
		if (loader != null) {
			t.setContextClassLoader(loader);
		}
		try {
			if (listeners != null) {
				for (ServletContextListenerAdaptor l : listeners) {
					// Each adapter counts users, so only the first servlet of a context reaches
					// the real contextInitialized.
					l.contextInitialized(new ServletContextEvent(context));
				}
			}
			if (fitlerMap != null) {
				for (List<FilterAdapter> fs : fitlerMap.values()) {
					for (final FilterAdapter f : fs) {
						// Filters get no init parameters, and their name is their class name.
						f.init(new FilterConfig() {
							public String getFilterName() {
								return f.getFilter().getClass().getName();
							}

							public ServletContext getServletContext() {
								return context;
							}

							public String getInitParameter(String n) {
								return null;
							}

							public Enumeration<String> getInitParameterNames() {
								return Collections.enumeration(new ArrayList<String>());
							}
						});
					}
				}
			}
			// The delegate sees the container's servlet name and init parameters but the wrapped
			// context.
			delegate.init(new ServletConfig() {
				public String getServletName() {
					return config.getServletName();
				}

				public ServletContext getServletContext() {
					return context;
				}

				public String getInitParameter(String n) {
					return config.getInitParameter(n);
				}

				public Enumeration<String> getInitParameterNames() {
					return config.getInitParameterNames();
				}
			});
		} finally {
			t.setContextClassLoader(old);
		}
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// Read before unwrapping; only a browser's own request is refused below, while forwards
		// and includes reach WEB-INF.
		boolean direct = req.getDispatcherType() == DispatcherType.REQUEST;
		// A dispatch between servlets of the context can hand in an AdaptorRequest; unwrapping
		// makes paths come from the container's values, so uri is not prepended twice.
		while (req instanceof AdaptorRequest) {
			req = ((AdaptorRequest) req).getRequest();
		}
		final AdaptorRequest request = new AdaptorRequest((HttpServletRequest) req);
		// WEB-INF and META-INF are not served to a browser, JSPs there neither; forwards and includes reach them
		String asked = request.getFullPath().toUpperCase();
		// Both sides are upper-cased, so with uri /app the path /app/web-inf/x.jsp is refused as
		// well.
		if (direct && (asked.startsWith(uri.toUpperCase() + "/WEB-INF/") || asked.startsWith(uri.toUpperCase() + "/META-INF/"))) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final ServletResponse response = new AdaptorResponse(res).response;
		final List<FilterAdapter> chain = new ArrayList<FilterAdapter>();
		if (fitlerMap != null) {
			String path = request.getFullPath();
			// Every alias that matches the full path adds its filters, in the map's iteration
			// order.
			for (Map.Entry<String, List<FilterAdapter>> fe : fitlerMap.entrySet()) {
				if (matches(fe.getKey(), path)) {
					chain.addAll(fe.getValue());
				}
			}
		}
		Thread t = Thread.currentThread();
		ClassLoader oldLoader = t.getContextClassLoader();
		// Saved so that a nested dispatch gets the outer request and session back in the finally.
		IRequest oldRequest = RequestContext.getRequest();
		ISession oldSession = SessionContext.getSession();
		if (loader != null) {
			t.setContextClassLoader(loader);
		}
		RequestContext.setRequest(new HttpRequestAdaptor(request));
		SessionContext.setSession(new HttpSessionAdaptor(request));
		try {
			Subject subject = null;
			// getSession(false) never creates a session; with no session, or no Subject in it, the
			// chain runs directly.
			if (Boolean.TRUE.equals(keepSecurity) && request.getSession(false) != null) {
				subject = (Subject) request.getSession(false).getAttribute(SessionContext.CURRENT_SUBJECT);
			}
			if (subject == null) {
				new Chain(chain).doFilter(request, response);
			} else {
				try {
					// Subject.doAs makes the session's Subject current for the filters and the
					// servlet.
					Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							new Chain(chain).doFilter(request, response);
							return null;
						}
					});
				} catch (PrivilegedActionException e) {
					// The action throws only what the chain declares, ServletException or
					// IOException; unchecked exceptions pass through doAs without wrapping.
					if (e.getException() instanceof ServletException) {
						throw (ServletException) e.getException();
					}
					throw (IOException) e.getException();
				}
			}
		} finally {
			RequestContext.setRequest(oldRequest);
			SessionContext.setSession(oldSession);
			t.setContextClassLoader(oldLoader);
		}
	}

	public void destroy() {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		if (loader != null) {
			t.setContextClassLoader(loader);
		}
		try {
			// The servlet stops first, then the filters, then the listeners, the reverse of init.
			delegate.destroy();
			if (fitlerMap != null) {
				for (List<FilterAdapter> fs : fitlerMap.values()) {
					for (FilterAdapter f : fs) {
						// The adapter's use count lets only the last servlet's call reach the real
						// filter's destroy.
						f.destroy();
					}
				}
			}
			if (listeners != null) {
				for (int i = listeners.size() - 1; i >= 0; i--) {
					// Reverse order, so a listener started later is stopped earlier.
					listeners.get(i).contextDestroyed(new ServletContextEvent(context));
				}
			}
		} finally {
			t.setContextClassLoader(old);
		}
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public String getServletInfo() {
		return delegate.getServletInfo();
	}

	/**
	 * @return a web.xml declaring the servlets and filters of the mapping attributes
	 */
	protected URL webXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n");
		Map<?, ?> servlets = (Map<?, ?>) contextAttributes.get(SERVLET_MAPPING_ATTRIBUTE);
		// Each servlet's name is its class name; entries follow the mapping map's iteration order.
		for (Map.Entry<?, ?> e : servlets.entrySet()) {
			sb.append("<servlet><servlet-name>").append(e.getValue()).append("</servlet-name><servlet-class>")
					.append(e.getValue()).append("</servlet-class></servlet>\n");
		}
		for (Map.Entry<?, ?> e : servlets.entrySet()) {
			sb.append("<servlet-mapping><servlet-name>").append(e.getValue()).append("</servlet-name><url-pattern>")
					.append(urlPattern((String) e.getKey())).append("</url-pattern></servlet-mapping>\n");
		}
		Map<?, ?> filters = (Map<?, ?>) contextAttributes.get(FILTER_MAPPING_ATTRIBUTE);
		// A filter class is declared once however many aliases name it, yet each alias gets its
		// own filter-mapping.
		Set<Object> declared = new HashSet<Object>();
		// No filter attribute means no filter entries.
		for (Map.Entry<?, ?> e : filters == null ? new HashSet<Map.Entry<?, ?>>() : filters.entrySet()) {
			for (Object f : (Collection<?>) e.getValue()) {
				if (declared.add(f)) {
					sb.append("<filter><filter-name>").append(f).append("</filter-name><filter-class>").append(f)
							.append("</filter-class></filter>\n");
				}
				sb.append("<filter-mapping><filter-name>").append(f).append("</filter-name><url-pattern>")
						.append(urlPattern((String) e.getKey())).append("</url-pattern></filter-mapping>\n");
			}
		}
		// The document is fixed here; later changes to the attributes leave it unchanged.
		final byte[] bytes = sb.append("</web-app>\n").toString().getBytes(StandardCharsets.UTF_8);
		try {
			// The URL carries its own stream handler, so the es-web scheme opens without any
			// registered handler; with uri /faces-app it reads es-web:/faces-app/WEB-INF/web.xml,
			// and each open gives a fresh stream over the same bytes.
			return new URL(null, "es-web:" + uri + WEB_XML, new URLStreamHandler() {
				protected URLConnection openConnection(URL u) {
					return new URLConnection(u) {
						public void connect() {
						}

						public InputStream getInputStream() {
							return new ByteArrayInputStream(bytes);
						}
					};
				}
			});
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the web.xml url-pattern of an alias relative to <code>uri</code>: <code>*.jsf</code> stays,
	 *         <code>faces</code> (that path and below) is <code>/faces/*</code>
	 */
	static String urlPattern(String relative) {
		return relative.startsWith("*.") ? relative : "/" + relative + "/*";
	}

	/**
	 * @param key an alias: <code>/a/b</code> (that path and below), <code>/a/b/*</code> or <code>/a/*.ext</code>
	 * @param path a request path below the HttpService's context path
	 */
	static boolean matches(String key, String path) {
		int ext = key.indexOf("/*.");
		if (ext >= 0) {
			return path.startsWith(key.substring(0, ext + 1)) && path.endsWith(key.substring(ext + 2));
		}
		String prefix = key.endsWith("/*") ? key.substring(0, key.length() - 2) : key;
		return path.equals(prefix) || path.startsWith(prefix + "/");
	}

	/**
	 * Built anew for each request because next advances as filters call doFilter; a filter that
	 * does not call it keeps the delegate from running.
	 */
	class Chain implements FilterChain {
		List<FilterAdapter> filters;
		int next;

		Chain(List<FilterAdapter> filters) {
			this.filters = filters;
		}

		public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
			if (next < filters.size()) {
				filters.get(next++).doFilter(req, res, this);
			} else {
				// Past the last filter the delegate handles the request.
				delegate.service(req, res);
			}
		}
	}

	/**
	 * The request as the servlet of the web application <code>uri</code> sees it.
	 */
	class AdaptorRequest extends HttpServletRequestWrapper {
		AdaptorRequest(HttpServletRequest request) {
			super(request);
		}

		/** the path below the HttpService's context path, e.g. /app/a.jsp */
		String getFullPath() {
			// Uses the container's values, i.e. the HttpService alias plus what follows it.
			String s = super.getServletPath();
			String p = super.getPathInfo();
			return p == null ? s : s + p;
		}

		@Override
		public String getContextPath() {
			// With container context path "" and uri /app the application sees /app.
			return super.getContextPath() + uri;
		}

		@Override
		public String getServletPath() {
			String f = getFullPath();
			// For an extension alias the whole path below uri is the servlet path and path info is
			// null, as for a *.ext mapping: /app/a/b.jsf gives /a/b.jsf.
			if (pattern.indexOf("/*.") >= 0) {
				return f.startsWith(uri) ? f.substring(uri.length()) : f;
			}
			// For a prefix alias such as /app/faces the servlet path is /faces, whatever follows.
			return pattern.substring(uri.length());
		}

		@Override
		public String getPathInfo() {
			String f = getFullPath();
			// Path info is what follows the pattern: /app/faces/x.jsp gives /x.jsp, and /app/faces
			// alone gives null.
			if (pattern.indexOf("/*.") >= 0 || !f.startsWith(pattern) || f.length() == pattern.length()) {
				return null;
			}
			return f.substring(pattern.length());
		}

		/** an include's target path as the web application names it, as its servlet path is */
		@Override
		public Object getAttribute(String name) {
			Object v = super.getAttribute(name);
			if ("javax.servlet.include.servlet_path".equals(name) && v instanceof String && ((String) v).startsWith(uri + "/")) {
				// An include of /app/page.jsp is reported as /page.jsp; values outside uri pass
				// unchanged.
				return ((String) v).substring(uri.length());
			}
			return v;
		}

		@Override
		public RequestDispatcher getRequestDispatcher(String path) {
			// Absolute paths are taken inside the application, so /x.jsp dispatches to uri/x.jsp;
			// relative ones are left to the container.
			return super.getRequestDispatcher(path.startsWith("/") ? uri + path : path);
		}
	}

	/**
	 * The response as the servlet of the web application <code>uri</code> sees it. It does not lead to the
	 * HttpService's own response object: after a forward inside the application the HttpService closes the
	 * response it finds under the one forwarded, while MyFaces (as on Tomcat) writes the rendered view after
	 * forwarding to the JSP that builds it.
	 */
	static class AdaptorResponse implements InvocationHandler {
		final ServletResponse res;
		final HttpServletResponse response;

		AdaptorResponse(ServletResponse res) {
			this.res = res;
			// The proxy implements HttpServletResponse only and is no ServletResponseWrapper, so
			// nothing can unwrap it to the container's response.
			this.response = (HttpServletResponse) Proxy.newProxyInstance(ServletAdaptor.class.getClassLoader(),
					new Class[] { HttpServletResponse.class }, this);
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getName().equals("equals")) {
				// Equality and hash use proxy identity rather than being forwarded to the wrapped
				// response.
				return proxy == args[0];
			} else if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			try {
				// All other calls go to the wrapped response, and the target's own exception is
				// rethrown instead of the reflection wrapper.
				return m.invoke(res, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}

	/**
	 * The ServletContext of the web application <code>uri</code> over the HttpService's one.
	 */
	class ContextHandler implements InvocationHandler {
		ServletContext sc;

		ContextHandler(ServletContext sc) {
			this.sc = sc;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String n = m.getName();
			if (n.equals("getInitParameter") && contextInitParams != null
					&& contextInitParams.getProperty((String) args[0]) != null) {
				// The context's own init parameters override the HttpService's for the same name;
				// unknown names fall through to it.
				return contextInitParams.getProperty((String) args[0]);
			} else if (n.equals("getInitParameterNames")) {
				// Names from both sources, the HttpService's first, without duplicates.
				return names(sc.getInitParameterNames(), contextInitParams);
			} else if (n.equals("getAttribute") && sc.getAttribute((String) args[0]) == null
					&& contextAttributes != null) {
				// Reached only when the HttpService context lacks the attribute, so its values
				// win; setAttribute still goes to it.
				return contextAttributes.get(args[0]);
			} else if (n.equals("getAttributeNames")) {
				return names(sc.getAttributeNames(), contextAttributes);
			} else if (n.equals("getContextPath")) {
				// The same uri suffix as AdaptorRequest.getContextPath, so context and request
				// agree.
				return sc.getContextPath() + uri;
			} else if (n.equals("getResource")) {
				return getResource((String) args[0]);
			} else if (n.equals("getResourceAsStream")) {
				URL u = getResource((String) args[0]);
				// Opens whatever getResource found, so TLDs and the generated web.xml are readable
				// as streams too.
				return u == null ? null : u.openStream();
			} else if (n.equals("getResourcePaths")) {
				return getResourcePaths((String) args[0]);
			} else if (n.equals("getRequestDispatcher")) {
				// Context dispatch paths are absolute, so uri is always prepended.
				return sc.getRequestDispatcher(uri + args[0]);
			} else if (n.equals("equals")) {
				return proxy == args[0];
			} else if (n.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			try {
				return m.invoke(sc, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}

		Enumeration<String> names(Enumeration<?> own, Map<?, ?> more) {
			// Keeps insertion order; keys of the extra map are cast to String.
			Set<String> all = new LinkedHashSet<String>();
			while (own != null && own.hasMoreElements()) {
				all.add((String) own.nextElement());
			}
			if (more != null) {
				for (Object k : more.keySet()) {
					all.add((String) k);
				}
			}
			return Collections.enumeration(all);
		}

		URL getResource(String path) {
			// TLD paths come first, then the bundle folder, then the generated web.xml when the
			// folder has none.
			URL u = tlds.get(path);
			if (u == null) {
				u = resources.getResource(path);
			}
			return u == null && WEB_XML.equals(path) ? webXml : u;
		}

		Set<String> getResourcePaths(String path) {
			Set<String> paths = new HashSet<String>();
			// Entry paths come relative to the bundle root without a leading slash: for folder
			// /web, web/a.jsp minus base web gives /a.jsp; for the root folder a.jsp gives /a.jsp.
			String base = resources.name.startsWith("/") ? resources.name.substring(1) : resources.name;
			Enumeration<String> e = bundle.getEntryPaths(resources.name + path);
			while (e != null && e.hasMoreElements()) {
				String p = e.nextElement();
				paths.add(base.length() == 0 ? "/" + p : p.substring(base.length()));
			}
			for (String t : tlds.keySet()) {
				// TLDs add entries too: asking /WEB-INF/ yields /WEB-INF/tlds/, and asking
				// /WEB-INF/tlds/ yields each /WEB-INF/tlds/x.tld.
				if (t.startsWith(path) && t.length() > path.length()) {
					int slash = t.indexOf('/', path.length());
					paths.add(slash < 0 ? t : t.substring(0, slash + 1));
				}
			}
			// An empty result is null, as ServletContext.getResourcePaths reports a path with
			// nothing below it.
			return paths.isEmpty() ? null : paths;
		}
	}

	/**
	 * init reads contextAttributes, listeners, fitlerMap and loader, so values set after it miss
	 * the TLD map, the generated web.xml and initialization.
	 */
	public void setKeepSecurity(Boolean keepSecurity) {
		this.keepSecurity = keepSecurity;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setContextInitParams(Properties contextInitParams) {
		this.contextInitParams = contextInitParams;
	}

	/**
	 * The adapters may be shared with other servlets of the same context; their use counts rely on
	 * each servlet calling init and destroy once.
	 */
	public void setFitlerMap(Map<String, List<FilterAdapter>> fitlerMap) {
		this.fitlerMap = fitlerMap;
	}

	public void setListeners(List<ServletContextListenerAdaptor> listeners) {
		this.listeners = listeners;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	public void setContextAttributes(Map<String, Object> contextAttributes) {
		this.contextAttributes = contextAttributes;
	}
}
