/*
 * Starts the server-side setup once per JVM: a standalone registry holding an ILog, an HttpService
 * on embedded Jetty, the protocol register and bindings, a RemoteServiceDiscoverer, the HTTP
 * transport and the comtest services. start registers them in that order and starts Jetty last.
 * getPort is only usable after start has returned.
 */
package com.garvanix.common.remote.comtest;

import com.garvanix.common.log.ILog;
import com.garvanix.common.reflect.FieldAccesser;
import com.garvanix.common.remote.IRemoteServiceDiscoverer;
import com.garvanix.common.remote.comtest.server.BookCatagoryServiceImp;
import com.garvanix.common.remote.comtest.server.CustomerComplexService;
import com.garvanix.common.remote.comtest.server.DatatypeEchoServiceImp;
import com.garvanix.common.remote.comtest.server.SaableService;
import com.garvanix.common.remote.comtest.server.SimpleTargetService1;
import com.garvanix.common.remote.comtest.server.SimpleTargetService2;
import com.garvanix.common.remote.comtest.server.TestWebApp;
import com.garvanix.common.remote.core.HttpTransport;
import com.garvanix.common.remote.core.RemoteServiceDiscoverer;
import com.garvanix.common.remote.core.ServiceProtocolRegister;
import com.garvanix.common.remote.core.comet.AsynMessageStation;
import com.garvanix.common.remote.core.comet.ServletAsynContextManager;
import com.garvanix.common.remote.core.hessian.HessianBinding;
import com.garvanix.common.remote.core.json.JsonBinding;
import com.garvanix.common.remote.core.raw.RawBinding;
import com.garvanix.common.remote.core.rest.JacksonBinding;
import com.garvanix.common.remote.core.rest.RestBinding;
import com.garvanix.common.remote.core.text.STextBinding;
import com.garvanix.common.remote.core.text.TextBinding;
import com.garvanix.common.remote.ws.WSRemoteProtocolProvider;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.http.HttpService;

/**
 * The remote components and the comtest services wired in the standalone registry, served by an embedded HttpService
 * at 127.0.0.1 (port comtest.port, else a free one), for the server-side tests of this module. The
 * client classes run against the started distribution instead (dist's RunningProgramIT).
 */
public class ComtestServer {
	static JettyHttpService http;

	public static synchronized void start() throws Exception {
		// http is assigned only after Jetty has started, so repeated calls return here and a
		// failed start leaves it null for another attempt.
		if (http != null) {
			return;
		}
		// Clients read comtest.host; it defaults to the address Jetty binds to unless it is
		// already set.
		if (System.getProperty("comtest.host") == null) {
			System.setProperty("comtest.host", "127.0.0.1");
		}
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		esm.registerService(ILog.class.getName(), null, log());
		// comtest.port 0 lets the system pick a free port, and getPort then reports the one that
		// was actually bound.
		JettyHttpService h = new JettyHttpService(Integer.getInteger("comtest.port", 0));
		esm.registerService(HttpService.class.getName(), null, h);
		for (Class c : new Class[] { ServiceProtocolRegister.class, HessianBinding.class, RestBinding.class,
				JacksonBinding.class, TextBinding.class, STextBinding.class, RawBinding.class,
				WSRemoteProtocolProvider.class, AsynMessageStation.class, JsonBinding.class,
				ServletAsynContextManager.class }) {
			// prepareMock is called with each class name in the order of this array.
			EasyServiceManagerImpMock.prepareMock(c.getName());
		}
		RemoteServiceDiscoverer d = new RemoteServiceDiscoverer();
		// The discoverer is created with new, so its serviceFinder field is set by reflection to
		// the registry it searches.
		new FieldAccesser<RemoteServiceDiscoverer, Object>(d, "serviceFinder").set(esm);
		esm.registerService(IRemoteServiceDiscoverer.class.getName(), null, d);
		for (Class c : new Class[] { HttpTransport.class, DatatypeEchoServiceImp.class, BookCatagoryServiceImp.class,
				CustomerComplexService.class, SimpleTargetService1.class, SimpleTargetService2.class,
				SaableService.class, TestWebApp.class }) {
			EasyServiceManagerImpMock.prepareMock(c.getName());
		}
		h.start();
		http = h;
	}

	public static int getPort() {
		return http.getPort();
	}

	/**
	 * Adapts a commons-logging Log named "comtest" to ILog: each ILog call is forwarded to the Log
	 * method with the same name and parameter types, for example info(Object).
	 */
	static ILog log() {
		final Log l = LogFactory.getLog("comtest");
		return (ILog) Proxy.newProxyInstance(ILog.class.getClassLoader(), new Class[] { ILog.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						try {
							return Log.class.getMethod(m.getName(), m.getParameterTypes()).invoke(l, args);
						} catch (NoSuchMethodException e) {
							// ILog methods that Log lacks do nothing and return false if they
							// return boolean, or null otherwise.
							return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
						}
					}
				});
	}
}
