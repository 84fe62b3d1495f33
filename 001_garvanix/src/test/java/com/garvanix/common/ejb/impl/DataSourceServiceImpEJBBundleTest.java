/*
 * Drives registerEJBBundle and unregisterEJBBundle with proxy objects. A Bundle proxy serves
 * resources from the ejbbundle test folder, loads classes through the test class loader and
 * reports id 42. A ComponentFactory proxy records each configuration Dictionary it receives and
 * returns a ComponentInstance proxy that records the calls made on it. The test expects one
 * component per persistence unit, an EntityManagerFactory reachable by unit name and through JNDI,
 * a dispose on unregister, and a new component when the bundle is registered again.
 */
package com.garvanix.common.ejb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

/**
 * registerEJBBundle/unregisterEJBBundle with a bundle (its persistence.xml is ejbbundle/META-INF in the test
 * resources) and a component factory standing for the runtime's.
 */
public class DataSourceServiceImpEJBBundleTest {

	@BeforeClass
	public static void conf() throws Exception {
		// Points the configuration at the test resources' server.xml before any service is built.
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(DataSourceServiceImpEJBBundleTest.class.getResource("/conf/server.xml").toURI()).getPath());
		EntityManagerFactoryImp.getMock();
	}

	@Test
	public void persistenceUnitsOfABundleBecomeEntityManagerFactories() throws Exception {
		DataSourceServiceImp dss = DataSourceServiceImp.getMock();
		final List<Dictionary> made = new ArrayList<Dictionary>();
		final List<String> disposed = new ArrayList<String>();
		// Every call on the factory is treated as newInstance, so a[0] is taken as the component's
		// properties.
		dss.cf = (ComponentFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ComponentFactory.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				final Dictionary d = (Dictionary) a[0];
				made.add(d);
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ComponentInstance.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						// Each call on the instance is logged as the method name plus the unit it
						// was made for, e.g. "dispose bundleunit".
						disposed.add(m.getName() + " " + d.get("unit"));
						return null;
					}
				});
			}
		});
		final ClassLoader cl = getClass().getClassLoader();
		Bundle b = (Bundle) Proxy.newProxyInstance(cl, new Class[] { Bundle.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Exception {
				if (m.getName().equals("getResources")) {
					// Resolves the requested name under ejbbundle/; a missing resource gives an
					// empty enumeration rather than null.
					URL u = cl.getResource("ejbbundle/" + a[0]);
					return Collections.enumeration(u == null ? Collections.<URL> emptySet() : Collections.singleton(u));
				}
				if (m.getName().equals("loadClass"))
					return cl.loadClass((String) a[0]);
				if (m.getName().equals("getSymbolicName"))
					return "test.ejb";
				if (m.getName().equals("getBundleId"))
					return 42L;
				// hashCode and equals use identity so the proxy behaves as a usable key; every
				// other method returns null.
				return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(p)) : m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : null;
			}
		});
		dss.bundle = b; // stands for the data source service's own bundle
		dss.registerEJBBundle(b);
		// The single unit in the bundle's persistence.xml gives exactly one factory call, carrying
		// the unit name and the bundleId 42 from getBundleId.
		assertEquals(1, made.size());
		assertEquals("bundleunit", made.get(0).get("unit"));
		assertEquals(42L, made.get(0).get("bundleId"));
		EntityManagerFactory emf = dss.getEntityManagerFactory("bundleunit");
		assertNotNull(emf);
		// The factory is also bound in JNDI under java:comp/env/emf/ followed by the unit name.
		assertSame(emf, dss.jndictx.lookup("java:comp/env/emf/bundleunit"));
		emf.createEntityManager().close();

		dss.unregisterEJBBundle(b);
		// Unregistering disposes the one component made for bundleunit and nothing else.
		assertEquals(Collections.singletonList("dispose bundleunit"), disposed);
		dss.registerEJBBundle(b);
		// The earlier registration does not block a new one once the bundle has been unregistered.
		assertEquals("registered again after the bundle went", 2, made.size());
		// Leaves no registered bundle and no bundle field behind for other tests in the same JVM.
		dss.unregisterEJBBundle(b);
		dss.bundle = null;
	}
}
