/*
 * Drives server paths of the remote layer against ComtestServer, either with plain GETs through
 * get or with EasyServiceClient proxies. It covers .pf choosing a binding, text and stext clients,
 * and a target filter that matches no service. It also covers errors returned as HTTP 400 with
 * their message, the ?jackson description, xhttp restricted to management services, and a call
 * refused with security on.
 */
package com.garvanix.common.remote.comtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.remote.IRemoteServiceDiscoverer;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.comtest.client.TestServletImp;
import com.garvanix.common.remote.ws.EasyServiceClient;
import com.garvanix.osgi.es.fwk.EasyServiceEnv;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server branches the client classes do not reach: binding choice, text clients, target filters, error statuses,
 * the service description, security.
 */
public class RemoteBranchesTest {
	static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		ComtestServer.start();
		base = "http://127.0.0.1:" + ComtestServer.getPort() + "/easyservice/";
	}

	static String[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// getErrorStream can return null when a reply has no body, so the body is then "".
		String body = in == null ? "" : TestServletImp.stream2String(in, "utf-8");
		// The third element is the reply's content type, which the raw-binding check needs.
		return new String[] { String.valueOf(c.getResponseCode()), body, c.getContentType() };
	}

	@Test
	public void bindingIsChosenByTheProtocolParameter() throws Exception {
		// Each binding formats minus(3, 40) = -37 in its own way: text prefixes the type
		// ("Integer=-37\n"), stext adds only a newline, and jackson and raw give the bare value.
		String minus = IDatatypeEchoService.class.getName() + "/minus?a=3&b=40&.pf=es%3Aws-";
		assertEquals("Integer=-37\n", get(minus + "text-http")[1]);
		assertEquals("-37\n", get(minus + "stext-http")[1]);
		assertEquals("-37", get(minus + "jackson-http")[1]);
		// .contentType sets the content type of the raw binding's reply.
		String[] raw = get(minus + "raw-http&.contentType=text/plain");
		assertEquals("-37", raw[1]);
		assertTrue(raw[2], raw[2].startsWith("text/plain"));
		// An unknown binding name is a bad request.
		assertEquals("400", get(minus + "nosuch-http")[0]);
	}

	@Test
	public void textClientsCallBothWays() throws Exception {
		for (String b : new String[] { "text", "stext" }) {
			// Each round builds a ws proxy for one text binding; the string holds markup and query
			// characters that must come back unchanged, and the void call must not throw.
			IDatatypeEchoService s = (IDatatypeEchoService) EasyServiceClient.lookup(new ServiceURL("ws", b,
					base + IDatatypeEchoService.class.getName()), IDatatypeEchoService.class, null);
			assertEquals(-37, s.minus(3, 40));
			assertEquals("a<b & c=d", s.echoString("a<b & c=d"));
			s.echoVoid("x");
		}
	}

	@Test
	public void targetWithoutMatchIsServiceNotFound() throws Exception {
		// The proxy is built by host, port, interface and filter; its toString shows the hessian
		// binding is the default, and the missing match shows up only when a method is called.
		ISimpleTargetService s = (ISimpleTargetService) EasyServiceClient.lookup(ConstsForTestCase.host,
				ComtestServer.getPort(), ISimpleTargetService.class, "(id=none)");
		assertTrue(s.toString(), s.toString().startsWith("proxy of es:ws-hessian-http://"));
		try {
			s.getTarget();
			fail();
		} catch (RuntimeException e) {
			assertEquals("can not find service: " + ISimpleTargetService.class.getName() + " with target=(id=none)", e.getMessage());
		}
	}

	@Test
	public void errorsAreBadRequestsWithTheirMessage() throws Exception {
		// An unknown interface name is reported with the ClassNotFoundException and the class name
		// in the body.
		String[] r = get("com.example.INoSuchService/foo?a=1");
		assertEquals("400", r[0]);
		assertTrue(r[1], r[1].contains("java.lang.ClassNotFoundException") && r[1].contains("com.example.INoSuchService"));
		// echoException gets "boom" as its first parameter, and the thrown message reaches the 400
		// body.
		r = get(IDatatypeEchoService.class.getName() + "/echoException?0=boom&.s=0");
		assertEquals("400", r[0]);
		assertTrue(r[1], r[1].contains("boom"));
		r = get(IDatatypeEchoService.class.getName() + "/noSuchMethod?a=1");
		assertEquals("400", r[0]);
		assertTrue(r[1], r[1].contains("noSuchMethod, or wrong param number"));
		// The proxy targets the /testWebApp/ path, where the reply is not what the rest binding
		// expects, so the call must throw instead of returning a value.
		IDatatypeEchoService wrong = (IDatatypeEchoService) EasyServiceClient.lookup(new ServiceURL("ws", "rest",
				base.replace("/easyservice/", "/testWebApp/easyservice/") + IDatatypeEchoService.class.getName()), IDatatypeEchoService.class, null);
		try {
			wrong.minus(3, 40);
			fail();
		} catch (RuntimeException e) {
			// the reply is not an Error document
		}
	}

	@Test
	public void serviceDescriptionIsFetched() throws Exception {
		// ?jackson returns a script calling _remoteProxyRegisterFromServer with the method
		// descriptors, for example minus with its two int parameters a and b.
		String[] r = get(IDatatypeEchoService.class.getName() + "?jackson");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].startsWith("EasyServiceClient._remoteProxyRegisterFromServer(\"http://127.0.0.1:"));
		assertTrue(r[1], r[1].contains("{\"name\":\"minus\",\"returnType\":\"int\",\"params\":[{\"name\":\"a\",\"type\":\"int\"},{\"name\":\"b\",\"type\":\"int\"}]}"));
		// An unknown interface gives 404 here, unlike the 400 a call to it gets.
		assertEquals("404", get("com.example.INoSuchService?jackson")[0]);
	}

	@Test
	public void xhttpServesOnlyManagementServices() throws Exception {
		// Only the scheme changes; the host, port and path stay the same.
		String x = base.replace("http:", "xhttp:");
		IDatatypeEchoService s = (IDatatypeEchoService) EasyServiceClient.lookup(new ServiceURL("ws", "hessian", x
				+ IDatatypeEchoService.class.getName()), IDatatypeEchoService.class, null);
		try {
			s.minus(3, 40);
			fail();
		} catch (RuntimeException e) {
			// The application service is refused over xhttp, while the discoverer answers; the
			// first descriptor of ISimpleTargetService is getTarget.
			assertTrue(e.getMessage(), e.getMessage().startsWith("http protocol is used to access app service"));
		}
		IRemoteServiceDiscoverer d = (IRemoteServiceDiscoverer) EasyServiceClient.lookup(new ServiceURL("ws", "hessian", x
				+ IRemoteServiceDiscoverer.class.getName()), IRemoteServiceDiscoverer.class, null);
		assertEquals("getTarget", d.queryMethodDescriptors(ISimpleTargetService.class.getName())[0].getName());
	}

	@Test
	public void withSecurityOnACallWithoutSubjectIsRefused() throws Exception {
		// Sessions are cleared so that no subject from an earlier call rides along; the property
		// is removed in finally so that other tests run with security off.
		EasyServiceClient.clearCurrentThreadSessions();
		System.setProperty(EasyServiceEnv.SECURITY_ENABLED, "true");
		try {
			String[] r = get(IDatatypeEchoService.class.getName() + "/minus?a=3&b=40");
			assertEquals("400", r[0]);
			// The refusal names the method, the caller's address and the user, which is null
			// without a subject.
			assertTrue(r[1], r[1].contains("no permission to access minus from 127.0.0.1 and user = null"));
		} finally {
			System.clearProperty(EasyServiceEnv.SECURITY_ENABLED);
		}
	}
}
