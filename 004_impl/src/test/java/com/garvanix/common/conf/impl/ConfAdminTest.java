/*
 * Tests the configuration admin built from conf/server.xml under target/test-classes, whose path
 * is put in a system property before the mock is obtained. Reads cover typed config points, null
 * for unknown keys or a broken include, and resolving paths against the conf root.
 * XMLUpdatableEasyServiceConfAdmin is checked to keep one history file when a key is overwritten.
 * ServiceGroupFacetImp is checked to log its group's message only when the last service of the
 * group activates.
 */
package com.garvanix.common.conf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.log.ILog;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class ConfAdminTest {
	/**
	 * Shared by all tests, and created once in conf after the path property is set.
	 */
	static IEasyServiceConfAdmin ca;

	public static class Greeting {
		public String text;
		public int count;
	}

	@BeforeClass
	public static void conf() {
		System.setProperty(EasyServiceConfAdminImp.CFGPATH_KEY, new File("target/test-classes/conf/server.xml").getAbsolutePath());
		ca = EasyServiceConfAdminImp.getMock();
	}

	@Test
	public void configPointsWithVariablesAndIncludes() {
		Greeting g = ca.get("greeting", Greeting.class);
		assertEquals("hello world", g.text);
		assertEquals(3, g.count);
		ServiceStartGroup sg = ca.get(ServiceStartGroup.class.getSimpleName(), ServiceStartGroup.class);
		assertEquals("group of world is up", sg.getMessage());
		assertNull("missing config point", ca.get("nothing", Greeting.class));
		assertNull("include of a missing file", ca.get("broken", Greeting.class));
		assertEquals(new File("target/test-classes/conf").getAbsoluteFile(), ca.getConfRoot().getAbsoluteFile());
		assertEquals(new File(ca.getConfRoot(), "x.xml").getAbsolutePath(), new File(ca.getFullPathRelatedToConfRoot("x.xml")).getAbsolutePath());
		// A path starting with a slash comes back unchanged; the relative x.xml above is joined to
		// the conf root.
		assertEquals("/abs/x.xml", ca.getFullPathRelatedToConfRoot("/abs/x.xml"));
		Greeting other = new Greeting();
		ca.set("other", other);
		// set stores the given instance itself, since get returns the very same object.
		assertTrue(other == ca.get("other", Greeting.class));
	}

	@Test
	public void updatableStoreKeepsHistory() throws Exception {
		XMLUpdatableEasyServiceConfAdmin up = new XMLUpdatableEasyServiceConfAdmin();
		up.confAdmin = ca;
		up.xtf = new EasyObjectXMLTransformerImpl();
		up.activate(null);
		// Empties the store's directory so the history count below sees only the files written by
		// this test.
		for (File f : up.root.listFiles()) {
			f.delete();
		}
		Greeting g = new Greeting();
		g.text = "v1";
		up.set("hist", g, true);
		g = new Greeting();
		g.text = "v2";
		up.set("hist", g, true);
		// Clearing the cache makes get read v2 back from the stored file instead of memory.
		up.cache.clear();
		assertEquals("v2", up.get("hist", Greeting.class).text);
		String[] old = up.root.list();
		int history = 0;
		for (String f : old) {
			if (f.startsWith("hist_")) {
				history++;
			}
		}
		// Two writes of hist with history on leave exactly one file whose name starts with hist_.
		assertEquals(1, history);
		assertNull(up.get("unknownKey", Greeting.class));
	}

	@Test
	public void startGroupReportedWhenAllServicesAreUp() throws Exception {
		final List<Object> logged = new ArrayList<Object>();
		ILog log = (ILog) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ILog.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("info")) {
					logged.add(a[0]);
				}
				return null;
			}
		});
		// Facets a, unknown and b are activated in order. Nothing is logged until b, then exactly
		// one info message, so the unknown name neither logs nor completes the group.
		for (String name : new String[] { "a", "unknown", "b" }) {
			ServiceGroupFacetImp f = new ServiceGroupFacetImp();
			f.confAdmin = ca;
			f.log = log;
			f.activate(context(name));
			assertEquals(name, f.getName());
			assertEquals(name.equals("b") ? 1 : 0, logged.size());
		}
		assertEquals("group of world is up", logged.get(0));
	}

	/**
	 * Builds a ComponentContext proxy whose getProperties returns a table holding only name; every
	 * other method returns null.
	 */
	static ComponentContext context(String name) {
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("name", name);
		return (ComponentContext) Proxy.newProxyInstance(ConfAdminTest.class.getClassLoader(), new Class[] { ComponentContext.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						return m.getName().equals("getProperties") ? props : null;
					}
				});
	}
}
