/*
 * Runs JMXQueryService over a JMXServerImp and the platform MBeans: it lists MBeans by domain,
 * reads the Runtime MBean's info and one attribute, and invokes a Threading operation that takes
 * an argument.
 */
package com.garvanix.common.management.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.management.MBName;
import com.garvanix.common.management.impl.JMXServerImp;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * MBeans of the platform MBeanServer browsed through the query service.
 */
public class JMXQueryServiceTest {

	@Test
	public void listReadAndInvoke() throws Exception {
		JMXQueryService q = new JMXQueryService();
		q.jmxServer = new JMXServerImp();
		q.activate(null);
		Map<String, List<MBName>> all = q.queryAllMBean();
		assertTrue(all.get("java.lang").toString().contains("java.lang:type=Runtime"));
		// The domain and the type are passed with null in between; the expected class name is the
		// JDK's implementation class of the Runtime MBean.
		assertEquals("sun.management.RuntimeImpl", q.queryMBeanInfo("java.lang", null, "Runtime").getClassName());
		assertEquals(Arrays.asList((Object) System.getProperty("java.vm.name")),
				q.getAttributes("java.lang:type=Runtime", new String[] { "VmName" }));
		// an operation with a parameter, overloaded for long[]
		long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(Thread.currentThread().getId());
		// The argument is a Long, so invoke has to choose getThreadCpuTime(long) over the long[]
		// overload.
		Long got = (Long) q.invoke("java.lang:type=Threading", "getThreadCpuTime", new Object[] { Thread.currentThread().getId() });
		assertTrue(got >= cpu);
	}
}
