/*
 * Passes values read from the platform MBeanServer through HessianFixer.fixHessian and checks what
 * each kind becomes. Composite data, tabular data and GC info turn into the module's own copy
 * classes, and operation info turns into MBAttrInfo. Arrays become lists, and an ordinary object
 * becomes its string.
 */
package com.garvanix.common.management.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.management.GcInfoCompositeData;
import com.garvanix.common.management.MBAttrInfo;
import com.garvanix.common.management.OpenMBCompositeData;
import com.garvanix.common.management.OpenMBTabularDataSupport;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * JMX values made fit for Hessian.
 */
public class HessianFixerTest {
	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	@Test
	public void openTypesBecomeCopies() throws Exception {
		OpenMBCompositeData heap = (OpenMBCompositeData) HessianFixer.fixHessian(mbs.getAttribute(
				new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage"));
		// The copied composite keeps the type of each item; for example, "used" stays a Long.
		assertTrue(heap.getItems().get("used") instanceof Long);
		OpenMBTabularDataSupport props = (OpenMBTabularDataSupport) HessianFixer.fixHessian(mbs.getAttribute(
				new ObjectName("java.lang:type=Runtime"), "SystemProperties"));
		assertTrue(props.getRows().size() > 10);
		// The gc request is there so that at least one collector has a LastGcInfo; collectors that
		// report null are skipped, and at least one must be checked.
		System.gc();
		int collected = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			Object last = mbs.getAttribute(gc.getObjectName(), "LastGcInfo");
			if (last != null) {
				assertTrue(HessianFixer.fixHessian(last) instanceof GcInfoCompositeData);
				collected++;
			}
		}
		assertTrue(collected > 0);
		// An object that is not a JMX type comes back as String.valueOf of itself.
		assertEquals(String.valueOf(Thread.currentThread()), HessianFixer.fixHessian(Thread.currentThread()));
	}

	@Test
	public void operationsAndArrays() throws Exception {
		MBeanOperationInfo op = mbs.getMBeanInfo(new ObjectName("java.lang:type=Threading")).getOperations()[0];
		assertEquals(op.getName(), ((MBAttrInfo) HessianFixer.fixHessian(op)).getName());
		// A long array becomes a list of decimal strings ({1, 22} gives "1" and "22"), while an
		// Object array keeps its elements as they are.
		assertEquals(Arrays.asList("1", "22"), HessianFixer.fixHessian(new long[] { 1, 22 }));
		assertEquals(Arrays.asList("a", 1), (List<?>) HessianFixer.fixHessian(new Object[] { "a", 1 }));
	}
}
