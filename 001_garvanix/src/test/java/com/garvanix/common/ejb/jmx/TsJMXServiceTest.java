/*
 * Activates TsJMXService with proxy objects. A component context returns a bundle context. That
 * bundle context's getServiceReferences yields one reference, and every other call on it,
 * including getService, returns the es001 data source. A JMX server proxy records what wrap2DMBean
 * receives and returns the platform MBean server. The test expects the Atomikos transactions MBean
 * to be registered on the platform server, and the data source to be passed exactly once to
 * wrap2DMBean.
 */
package com.garvanix.common.ejb.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.ejb.impl.DataSourceServiceImp;
import com.garvanix.common.management.IJMXServer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * The Atomikos MBeans: the transactions service and the data source pools, given to a JMX server standing for
 * the framework's.
 */
public class TsJMXServiceTest {

	@Test
	public void transactionsAndPoolsAreManaged() throws Exception {
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(getClass().getResource("/conf/server.xml").toURI()).getPath());
		DataSourceServiceImp.getMock();
		final DataSource ds = EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/es001)");
		final List<Object> wrapped = new ArrayList<Object>();
		final ClassLoader cl = getClass().getClassLoader();
		TsJMXService s = new TsJMXService();
		// Every method except getNativeMBeanServer returns null; the first argument of each
		// wrap2DMBean call is collected.
		s.jmxServer = (IJMXServer) Proxy.newProxyInstance(cl, new Class[] { IJMXServer.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("wrap2DMBean"))
					wrapped.add(a[0]);
				return m.getName().equals("getNativeMBeanServer") ? ManagementFactory.getPlatformMBeanServer() : null;
			}
		});
		final ServiceReference ref = (ServiceReference) Proxy.newProxyInstance(cl, new Class[] { ServiceReference.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return null;
			}
		});
		final BundleContext bc = (BundleContext) Proxy.newProxyInstance(cl, new Class[] { BundleContext.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// Any call other than getServiceReferences returns ds, so the service obtained for
				// the single reference is the pool.
				return m.getName().equals("getServiceReferences") ? new ServiceReference[] { ref } : ds;
			}
		});
		s.activate((ComponentContext) Proxy.newProxyInstance(cl, new Class[] { ComponentContext.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// Every call on the component context returns the bundle context.
				return bc;
			}
		}));
		// Registered on the real platform server, so this checks the JVM-wide MBean registry.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.atomikos.icatch.jta:type=Transactions")));
		assertEquals(1, wrapped.size());
		// Compared by identity: the very pool object from the registry was given to wrap2DMBean.
		assertTrue(wrapped.get(0) == ds);
	}
}
