/*
 * Starts one Equinox framework for the whole class, installs and starts every bundle from
 * target/test-bundles, and stubs the two services the JSP bundle needs. It then installs this
 * module's classes and a generated application bundle. The tests drive IJspService and IJsfService
 * by reflection and check the results with plain HTTP requests. The service interfaces inside the
 * framework come from bundle class loaders, not this class path, so call finds services by
 * interface name and methods by name. The static fields hold the framework, system context, three
 * bundles and port shared by all tests, and startFramework has to run first.
 */
package com.garvanix.common.servlet.jsf.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

/**
 * 016 and 015 in an embedded Equinox with the distribution's HttpService (Equinox http.servlet on Jetty 10):
 * the web folders of a test bundle served as a JSP context and as a JSF application over HTTP.
 */
public class WebContextsTest {
	static Framework fw;
	static BundleContext sys;
	static Bundle base, jsf, app;
	static int port;

	@BeforeClass
	public static void startFramework() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed so that Jetty can
		// bind the same port.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		Map<String, String> cfg = new HashMap<String, String>();
		cfg.put("org.osgi.framework.storage", new File("target/osgi-web-test").getAbsolutePath());
		// onFirstInit clears the storage folder when the framework is first initialized, so
		// bundles left from earlier runs are not reused.
		cfg.put("org.osgi.framework.storage.clean", "onFirstInit");
		cfg.put("org.osgi.framework.system.packages.extra", "javax.transaction;version=1.1.0");
		cfg.put("org.osgi.service.http.port", String.valueOf(port));
		cfg.put("org.eclipse.equinox.http.jetty.http.host", "127.0.0.1");
		// The first FrameworkFactory found by ServiceLoader is used. With no provider on the class
		// path, next() throws NoSuchElementException.
		fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
		fw.start();
		sys = fw.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		// listFiles returns null for a missing folder, which makes this loop throw
		// NullPointerException. If no file name starts with 002_garvanix, base stays null and the
		// registerService calls below fail.
		for (File f : new File("target/test-bundles").listFiles()) {
			Bundle b = sys.installBundle(f.toURI().toString());
			bundles.add(b);
			if (f.getName().startsWith("002_garvanix")) {
				base = b;
			}
		}
		// All bundles are installed before any is started, so resolution can see every one of
		// them. Fragments are skipped because they cannot be started.
		for (Bundle b : bundles) {
			if (b.getHeaders().get("Fragment-Host") == null) {
				b.start();
			}
		}
		// the services JspService needs besides the HttpService and PackageAdmin, registered by the bundle of their
		// interfaces (this class path holds other copies of them)
		base.getBundleContext().registerService("com.garvanix.common.log.ILog", stub("com.garvanix.common.log.ILog"), null);
		Hashtable<String, Object> ns = new Hashtable<String, Object>();
		ns.put("namespace", "com.garvanix.common.servlet.impl");
		base.getBundleContext().registerService("com.garvanix.common.i18n.I18nService",
				stub("com.garvanix.common.i18n.I18nService"), ns);
		// A reference: URL installs target/classes in place, so the bundle runs the freshly
		// compiled classes.
		jsf = sys.installBundle("reference:" + new File("target/classes").toURI());
		jsf.start();
		app = sys.installBundle(appBundle().toURI().toString());
		app.start();
		// The default CookieManager keeps cookies, such as a session cookie, across the requests
		// that http makes.
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		fw.stop();
		// Waits up to 10 seconds for the framework to stop.
		fw.waitForStop(10000);
	}

	/**
	 * A log that says nothing and an I18nService that answers [key].
	 */
	static Object stub(String iface) throws Exception {
		// Both the interface and the proxy's loader come from base, so the stub is typed by the
		// interface class the bundles see. getGlobalString answers with its second argument, any
		// other String method with its first, and all other methods with null.
		return Proxy.newProxyInstance(base.loadClass(iface).getClassLoader(), new Class[] { base.loadClass(iface) },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("getGlobalString")) {
							return "[" + args[1] + "]";
						} else if (m.getReturnType() == String.class) {
							return "[" + args[0] + "]";
						}
						return null;
					}
				});
	}

	/**
	 * The generated bundle holds the web folder and Person.class. DynamicImport-Package * lets it
	 * load any exported package at run time.
	 */
	static File appBundle() throws Exception {
		File jar = new File("target/web-test-app.jar");
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "web-test-app");
		a.putValue("DynamicImport-Package", "*");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		File root = new File("target/test-classes");
		add(out, root, new File(root, "web"));
		add(out, root, new File(root, "com/garvanix/common/servlet/example/Person.class"));
		out.close();
		return jar;
	}

	static void add(JarOutputStream out, File root, File f) throws Exception {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				add(out, root, c);
			}
			return;
		}
		// Entry names are file paths relative to root, so target/test-classes/web/app/x.jsp
		// becomes web/app/x.jsp. Only files get entries; directories are walked recursively.
		out.putNextEntry(new JarEntry(root.toURI().relativize(f.toURI()).getPath()));
		InputStream in = new FileInputStream(f);
		copy(in, out);
		in.close();
	}

	static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] b = new byte[8192];
		int n;
		// Copies in 8 KB chunks until read reports no more bytes. Neither stream is closed here.
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
	}

	/**
	 * Calls a method of a service of the framework (its interface is not this class loader's).
	 */
	static Object call(String iface, String method, Object... args) throws Exception {
		ServiceReference<?>[] refs = null;
		// Polls up to 200 times at 100 ms, about 20 seconds, for the service to appear. If it
		// never does, refs stays null and refs[0] throws NullPointerException.
		for (int i = 0; i < 200 && refs == null; i++) {
			// all: the interface classes of this class path are not the bundles'
			refs = sys.getAllServiceReferences(iface, null);
			Thread.sleep(refs == null ? 100 : 0);
		}
		Object svc = sys.getService(refs[0]);
		// The first public method with a matching name and argument count is taken. The two
		// registerJsfContext overloads, with 5 and 8 parameters, are told apart only by that
		// count.
		for (Method m : svc.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				Thread t = Thread.currentThread();
				ClassLoader old = t.getContextClassLoader();
				// as a component of the application bundle would call it
				t.setContextClassLoader(app.adapt(BundleWiring.class).getClassLoader());
				try {
					return m.invoke(svc, args);
				} finally {
					// The old context loader is restored even if the invoked method throws.
					t.setContextClassLoader(old);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * @return the status, a blank and the body
	 */
	static String http(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Setting doOutput makes HttpURLConnection send a POST with the form as its body.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// For a status of 400 or more the body is in the error stream, which can be null, hence
		// the check below.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, buf);
			in.close();
		}
		// For example, a missing page gives "404 " followed by the container's error page.
		return c.getResponseCode() + " " + buf.toString("UTF-8");
	}

	@Test
	public void jspContextServesPagesAndFilesUntilUnregistered() throws Exception {
		call("com.garvanix.common.servlet.jsp.IJspService", "registerJspContext", app, "/app", "/web/app", null);
		String page = http("/app/hello.jsp?who=bob", null);
		assertTrue(page, page.startsWith("200 "));
		assertTrue(page, page.contains("6 * 7 = 42") && page.contains("hello bob in /app"));
		assertTrue(page, page.contains("JSTL item 3") && page.contains("bob is here"));
		assertTrue(http("/app/sub/page.jsp", null).contains("nested page: /sub/page.jsp in /app"));
		assertTrue(http("/app/fwd.jsp", null).contains("hello forwarded"));
		// Static files come back byte for byte, after the status.
		assertEquals("200 h1 { color: navy; }\n", http("/app/style.css", null));
		// Files under WEB-INF are not served.
		assertTrue(http("/app/WEB-INF/tlds/c.tld", null).startsWith("404 "));

		call("com.garvanix.common.servlet.jsp.IJspService", "unregisterJspContext", "/app");
		assertTrue(http("/app/hello.jsp", null).startsWith("404 "));
		assertTrue(http("/app/style.css", null).startsWith("404 "));
	}

	@Test
	public void jsfApplicationRendersValidatesAndGoesAway() throws Exception {
		// Five arguments select the Properties overload of registerJsfContext.
		Object loader = call("com.garvanix.common.servlet.jsf.IJsfService", "registerJsfContext", app, null, "/faces-app",
				"/web/faces", new Properties());
		assertTrue(loader instanceof ClassLoader);
		String page = http("/faces-app/hello.jsf", null);
		// The bracketed texts come from the I18nService stub, which shows that the page's i18n
		// lookups reach it.
		assertTrue(page, page.startsWith("200 ") && page.contains("<h1>[title]</h1>"));
		assertTrue(page, page.contains("<label for=\"form:age\">[age]</label>"));

		// 999 is outside 1 to 150, so the page comes back with the validation message. The second
		// submit sends the view state read from that new page.
		page = submit(page, "999");
		assertTrue(page, page.contains("not between the expected values of 1 and 150"));
		page = submit(page, "42");
		assertTrue(page, page.contains("<span id=\"saved\">[saved] 42</span>"));

		call("com.garvanix.common.servlet.jsf.IJsfService", "unregisterJsfContext", "/faces-app");
		assertTrue(http("/faces-app/hello.jsf", null).startsWith("404 "));
		// a second unregister finds nothing left to take down
		call("com.garvanix.common.servlet.jsf.IJsfService", "unregisterJsfContext", "/faces-app");
	}

	static String submit(String page, String age) throws Exception {
		// Each submit posts back the current view state together with form_SUBMIT=1 and the save
		// button, so that the request is handled as a postback of form.
		Matcher vs = Pattern.compile("name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"([^\"]*)\"")
				.matcher(page);
		assertTrue(page, vs.find());
		return http("/faces-app/hello.jsf", "form%3Aage=" + age + "&form_SUBMIT=1&form%3Asave=Save&javax.faces.ViewState="
				+ URLEncoder.encode(vs.group(1), "UTF-8"));
	}

	@Test
	public void searchMetaInfoLooksInTheBundleAndItsClassPathJars() throws Exception {
		// JsfService is loaded through the jsf bundle, so the static searchMetaInfo runs as that
		// bundle's copy; invoke gets null as its target.
		Method search = jsf.loadClass(JsfService.class.getName()).getMethod("searchMetaInfo", Bundle.class,
				String.class, String.class);
		Set<String> found = new TreeSet<String>();
		for (Object u : (Set<?>) search.invoke(null, jsf, "META-INF", ".tld")) {
			found.add(((URL) u).getPath().substring(1));
		}
		// The TreeSet sorts the paths, and substring(1) drops the leading slash. Entries both
		// directly under META-INF and under META-INF/tlds match the prefix.
		assertEquals("[META-INF/myfaces_core.tld, META-INF/myfaces_html.tld, META-INF/tlds/myfaces_core.tld, "
				+ "META-INF/tlds/myfaces_html.tld, META-INF/tlds/tomahawk.tld, META-INF/tomahawk.tld]", found.toString());
	}

	@Test
	public void searchMetaInfoTrimsClassPathEntriesAndSkipsMissingOnes() throws Exception {
		ByteArrayOutputStream lib = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(lib);
		out.putNextEntry(new JarEntry("META-INF/tags.tld"));
		out.close();
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "class-path-app");
		// The class path has spaces after its commas and names a jar the bundle does not contain.
		// The search has to trim the names and skip the missing jar, and "." has no .tld entries.
		a.putValue("Bundle-ClassPath", "., lib/tags.jar, lib/missing.jar");
		File jar = new File("target/class-path-app.jar");
		out = new JarOutputStream(new FileOutputStream(jar), mf);
		// The inner jar holds only an empty META-INF/tags.tld.
		out.putNextEntry(new JarEntry("lib/tags.jar"));
		out.write(lib.toByteArray());
		out.close();
		Bundle b = sys.installBundle(jar.toURI().toString());
		Method search = jsf.loadClass(JsfService.class.getName()).getMethod("searchMetaInfo", Bundle.class,
				String.class, String.class);
		Set<?> found = (Set<?>) search.invoke(null, b, "META-INF", ".tld");
		// The single match is expected at /META-INF/tags.tld, the path inside the nested jar.
		assertEquals("/META-INF/tags.tld", ((URL) found.iterator().next()).getPath());
	}
}
