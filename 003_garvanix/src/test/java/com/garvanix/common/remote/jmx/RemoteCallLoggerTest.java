/*
 * Registers an ILog proxy that does nothing and prepares the JMX server and RemoteCallLogger in
 * the mock service manager. The logger's state is then read from the platform MBean server under
 * the given ObjectName. One call is logged from start to end: its thread appears in RunningThreads
 * only while it runs, and MethodCalledTimes counts it under the interface name plus the method
 * name. Eight threads then each log 500 ends for the same request. The count must reach exactly 1
 * + 8 × 500 = 4001, so no concurrent increment may be lost.
 */
package com.garvanix.common.remote.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.log.ILog;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.core.aas.AasTestSupport;
import com.garvanix.common.security.auth.IEasyCaptchaService;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Running calls and per-method counts, read through the MBean the logger exports to the JMX server.
 */
public class RemoteCallLoggerTest {

	@Test
	public void callsAreCounted() throws Exception {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		esm.registerService(ILog.class.getName(), null, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ILog.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Methods returning boolean answer false and all others return null,
						// because a null result cannot be unboxed to a primitive boolean.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		EasyServiceManagerImpMock.prepareMock("com.garvanix.common.management.impl.JMXServerImp");
		EasyServiceManagerImpMock.prepareMock(RemoteCallLogger.class.getName());
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.garvanix.common.remote.jmx:type=RemoteCallMBean");

		final Request<IEasyCaptchaService> req = new Request<IEasyCaptchaService>(IEasyCaptchaService.class,
				AasTestSupport.connection(IEasyCaptchaService.class),
				IEasyCaptchaService.class.getMethod("getImage"), null, null);
		RemoteCallRecord rcr = new RemoteCallRecord(req);
		RemoteCallLogger.logStart(rcr);
		assertTrue(((Map<?, ?>) mbs.getAttribute(name, "RunningThreads")).containsKey(Thread.currentThread().getId()));
		rcr.setEndTime(System.currentTimeMillis());
		RemoteCallLogger.logEnd(rcr);
		String key = IEasyCaptchaService.class.getName() + ".getImage";
		assertEquals(1L, ((Map<?, ?>) mbs.getAttribute(name, "MethodCalledTimes")).get(key));
		assertTrue(((Map<?, ?>) mbs.getAttribute(name, "RunningThreads")).isEmpty());

		// calls ending on many threads at once
		Thread[] ts = new Thread[8];
		for (int i = 0; i < ts.length; i++) {
			ts[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 500; j++) {
						// These ends have no matching logStart; only the count under the same
						// method key is checked afterwards.
						RemoteCallLogger.logEnd(new RemoteCallRecord(req));
					}
				}
			};
			ts[i].start();
		}
		for (Thread t : ts) {
			t.join();
		}
		assertEquals(1L + 8 * 500, ((Map<?, ?>) mbs.getAttribute(name, "MethodCalledTimes")).get(key));
	}
}
