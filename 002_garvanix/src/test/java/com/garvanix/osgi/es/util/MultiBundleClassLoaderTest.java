/*
 * Checks MultiBundleClassLoader using Bundle proxies that forward loadClass and getResource(s) to
 * plain URLClassLoaders built with no parent. The JUnit jar is on both the parent and the
 * application bundle, so a loaded class's loader shows which source won. Each bundle's content is
 * a small folder holding one text file under x/.
 */
package com.garvanix.osgi.es.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The loader over an application bundle and its dependency bundles (bundles stand in by class loaders).
 */
public class MultiBundleClassLoaderTest {
	/**
	 * Code source of Assert, used as a class path entry so the same classes exist in several
	 * loaders.
	 */
	static final URL JUNIT = Assert.class.getProtectionDomain().getCodeSource().getLocation();

	static Bundle bundle(final ClassLoader cl) {
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] { Bundle.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("loadClass")) {
							return cl.loadClass((String) args[0]);
						} else if (m.getName().equals("getResource")) {
							return cl.getResource((String) args[0]);
						} else if (m.getName().equals("getResources")) {
							return cl.getResources((String) args[0]);
						}
						// Any other Bundle method throws, so the test fails if the loader calls
						// something beyond these three.
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	static URLClassLoader folder(String file) throws Exception {
		File dir = new File("target/mbcl-" + file);
		new File(dir, "x").mkdirs();
		FileWriter w = new FileWriter(new File(dir, "x/" + file));
		w.write(file);
		w.close();
		// A null parent keeps this loader from delegating to the application class path, so it
		// sees only its own folder.
		return new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
	}

	@Test
	public void classesAndResourcesComeFromParentThenBundleThenDependencies() throws Exception {
		URLClassLoader parent = new URLClassLoader(new URL[] { JUNIT }, null);
		Bundle app = bundle(new URLClassLoader(new URL[] { JUNIT, folder("a.txt").getURLs()[0] }, null));
		List<Bundle> deps = new ArrayList<Bundle>(Collections.singletonList(bundle(folder("b.txt"))));
		MultiBundleClassLoader l = new MultiBundleClassLoader(new URL[0], parent, app, deps);

		Class<?> first = l.loadClass(Assert.class.getName());
		// The parent is asked first, so Assert comes from it even though app holds the same class.
		assertSame(parent, first.getClassLoader());
		// the package came from the parent: the next load of it must not switch to the bundle's copy
		assertSame(first, l.loadClass(Assert.class.getName()));

		assertNotNull(l.getResource("x/a.txt"));
		// x/ was found in the application bundle: x/b.txt of the dependency bundle is still visible
		assertNotNull(l.getResource("x/b.txt"));
	}

	@Test
	public void worksWithoutCache() throws Exception {
		MultiBundleClassLoader l = new MultiBundleClassLoader(new URL[0], null,
				bundle(new URLClassLoader(new URL[] { JUNIT }, null)), new ArrayList<Bundle>(), false);
		assertEquals(Assert.class.getName(), l.loadClass(Assert.class.getName()).getName());
		assertNotNull(l.getResource("org/junit/Assert.class"));
	}
}
