/*
 * Sends one remote call through RemoteServiceContainer.localCall with security on, before and
 * after a login. securityOn registers a configuration service proxy that answers only requests for
 * RemoteServiceLogConfig, with a parsed configuration naming IEasyCaptchaService.validate; it then
 * turns security on through AasTestSupport, prepares the login and captcha services and registers
 * a statistics service that appends to logged. securityOff unregisters both registered services
 * and clears the security flag.
 */
package com.garvanix.common.remote.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.IStatisticLogService;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.core.aas.AasTestSupport;
import com.garvanix.common.security.auth.IEasyCaptchaService;
import com.garvanix.common.security.auth.ILoginService;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With security on, a call needs a logged-in Subject in its session; allowed calls of the methods named in the
 * RemoteServiceLogConfig are written to the statistics log.
 */
public class RemoteServiceContainerSecurityTest {
	/**
	 * Holds pairs of entries, a permission followed by its status, shared by every test of the
	 * class.
	 */
	static final List<Object> logged = new ArrayList<Object>();
	static final IStatisticLogService statistics = new IStatisticLogService() {
		public boolean shouldPrepareLogForRemoteService(Request request) {
			// Always true, so whether a call is logged depends only on the log configuration.
			return true;
		}

		public void log(Permission permission, int status) {
			logged.add(permission);
			logged.add(status);
		}
	};

	static Object confAdmin;

	@BeforeClass
	public static void securityOn() throws Exception {
		// One service, IEasyCaptchaService, with one logged method, validate.
		final RemoteServiceLogConfig logConfig = new EasyObjectXMLTransformerImpl().parse("<RemoteServiceLogConfig>"
				+ "<remoteServiceLogConfigs><singleRemoteServiceLogConfig name=\"" + IEasyCaptchaService.class.getName()
				+ "\"><methodLogConfigs><singleMethodLogConfig name=\"validate\"/></methodLogConfigs>"
				+ "</singleRemoteServiceLogConfig></remoteServiceLogConfigs></RemoteServiceLogConfig>", RemoteServiceLogConfig.class);
		confAdmin = EasyServiceManagerImpMock.getMock().registerService(IEasyServiceConfAdmin.class.getName(), null,
				Proxy.newProxyInstance(IEasyServiceConfAdmin.class.getClassLoader(),
						new Class[] { IEasyServiceConfAdmin.class }, new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) {
								// args[0] is the class being asked for; any other request gets
								// null.
								return RemoteServiceLogConfig.class.equals(args[0]) ? logConfig : null;
							}
						}));
		// Writes anonymous=false into the users file before the login service is prepared.
		AasTestSupport.securityOn(false);
		EasyServiceManagerImpMock.prepareMock("com.garvanix.common.remote.core.aas.LoginService");
		EasyServiceManagerImpMock.prepareMock("com.garvanix.common.remote.core.aas.EasyCaptchaService2");
		EasyServiceManagerImpMock.getMock().registerService(IStatisticLogService.class.getName(), null, statistics);
	}

	@AfterClass
	public static void securityOff() {
		EasyServiceManagerImpMock.getMock().unregisterService(statistics);
		EasyServiceManagerImpMock.getMock().unregisterService(confAdmin);
		AasTestSupport.securityOff();
	}

	@Test
	public void callsNeedALogin() throws Exception {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		RemoteServiceContainer rc = new RemoteServiceContainer(null, esm);
		AasTestSupport.newSession("s1");
		Request<IEasyCaptchaService> req = new Request<IEasyCaptchaService>(IEasyCaptchaService.class,
				AasTestSupport.connection(IEasyCaptchaService.class),
				IEasyCaptchaService.class.getMethod("validate", String.class), new Object[] { "x" }, null);
		Response<Object> resp = rc.localCall(req);
		// Without a login the call is refused, and a refused call adds nothing to logged.
		assertEquals(Response.ExceptionType.ET_SE_NO_PERMISSION, resp.getExceptionType());
		assertTrue(logged.isEmpty());

		// demo/demo matches the user.demo=demo line of the users file.
		esm.getService(ILoginService.class, null).loginByNamePassword("demo", "demo");
		resp = rc.localCall(req);
		assertNull(resp.getException());
		// validate("x") returns FALSE, and the allowed call is logged with its permission and
		// STATUS_OK.
		assertEquals(Boolean.FALSE, resp.getResult());
		assertEquals(new RemoteServiceAccessPermission(IEasyCaptchaService.class, "validate"), logged.get(0));
		assertEquals(IStatisticLogService.STATUS_OK, logged.get(1));
		// getUser is not named in the log configuration, so logged keeps its two entries.
		rc.localCall(new Request<ILoginService>(ILoginService.class, AasTestSupport.connection(ILoginService.class),
				ILoginService.class.getMethod("getUser"), new Object[0], null));
		assertEquals(2, logged.size());
	}
}
