/*
 * Exercises the remote bindings on the server and client sides, with java.lang.reflect.Proxy
 * objects in place of servlet requests, responses and client connections. servlet builds a request
 * or response proxy that answers by method name and records each call's name and first argument in
 * a list. serverRequest wraps such a request in an HttpConnection and lets a binding turn it into
 * a Request. client builds a connection proxy that returns a prepared reply or fails, recording
 * each close. The tests cover argument decoding, the interface description, client replies,
 * building exceptions from a reply and class loader retention by a proxy.
 */
package com.garvanix.common.remote.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caucho.hessian.io.Hessian2Output;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IRemoteProxy;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.core.hessian.HessianBinding;
import com.garvanix.common.remote.core.rest.JacksonBinding;
import com.garvanix.common.remote.core.rest.RestBinding;
import com.garvanix.common.remote.core.rest.RestResultExceptionInfo;
import com.garvanix.common.remote.core.saas.ISaasableRemoteProxy;
import com.garvanix.common.remote.ws.WSRemoteProtocolProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The server and client sides of the bindings, on stand-ins for the servlet request and the connection.
 */
public class BindingsTest {
	/**
	 * The remote interface under test; with eleven int parameters, the positional argument names
	 * run from 0 to 10, past a single digit.
	 */
	public interface Calls {
		List<Integer> eleven(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k);

		String text(String s);

		InputStream stream();
	}

	/**
	 * made counts constructions, so a test can tell whether this class was ever instantiated.
	 */
	public static class Counted {
		static int made;

		public Counted() {
			made++;
		}
	}

	static final String PATH = "/" + Calls.class.getName();

	/**
	 * @return a servlet request (or response) of a call to PATH + method: a GET with the query, else a POST of the form body
	 * @param body the form parameters, decoded at the first read with the charset set before it (ISO-8859-1 without)
	 */
	static Object servlet(Class<?> type, final String method, final String query, final String body, final List<Object> calls) {
		// Filled on the first getParameter call, so a setCharacterEncoding made before it decides
		// how the body is decoded; charset is a one-element array because the anonymous handler
		// can only write through it.
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final String[] charset = new String[1];
		return Proxy.newProxyInstance(BindingsTest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
				String n = m.getName();
				// Decodes once: the body is split on '&' and each part on '=', e.g. "0=%C3%A9"
				// gives two characters under ISO-8859-1 and a single "é" once UTF-8 has been set.
				if (n.startsWith("getParameter") && params.isEmpty()) {
					for (String p : body.split("&")) {
						params.put(p.split("=")[0], URLDecoder.decode(p.split("=")[1], charset[0] == null ? "ISO-8859-1" : charset[0]));
					}
				}
				// Name and then first argument (null for none) are appended, so a test finds an
				// argument at indexOf(name) + 1.
				calls.add(n);
				calls.add(args == null ? null : args[0]);
				// getDateHeader answers Long.MAX_VALUE / 2, a time far in the future; any method
				// not listed answers null.
				return n.equals("setCharacterEncoding") ? (charset[0] = (String) args[0]) : n.equals("getCharacterEncoding") ? charset[0]
						: n.equals("getParameter") ? params.get(args[0]) : n.equals("getParameterNames") ? Collections.enumeration(params.keySet())
						: n.equals("getPathInfo") ? PATH + method : n.equals("getRequestURI") ? "/easyservice" + PATH + method
						: n.equals("getMethod") ? (query == null ? "POST" : "GET") : n.equals("getQueryString") ? query
						: n.equals("getContentType") ? "application/x-www-form-urlencoded" : n.equals("getDateHeader") ? Long.MAX_VALUE / 2 : null;
			}
		});
	}

	/**
	 * A POST of the form body with no response object, turned into a Request by the binding.
	 */
	static Request serverRequest(IBinding binding, String method, String body) throws Exception {
		HttpConnection conn = new HttpConnection((HttpServletRequest) servlet(HttpServletRequest.class, method, null, body,
				new ArrayList<Object>()), null);
		return binding.getRequest(conn);
	}

	@Test
	public void positionalArgumentsByNumber() throws Exception {
		// The body becomes ".s=0&0=0&1=1&...&10=10" and expected becomes the Integers 0 to 10,
		// which both bindings must return in that order.
		StringBuilder body = new StringBuilder(".s=0");
		List<Object> expected = new ArrayList<Object>();
		for (int i = 0; i < 11; i++) {
			body.append('&').append(i).append('=').append(i);
			expected.add(i);
		}
		for (IBinding b : new IBinding[] { new RestBinding(), new JacksonBinding() }) {
			List<Object> args = new ArrayList<Object>();
			Collections.addAll(args, serverRequest(b, "/eleven", body.toString()).getArgs());
			assertEquals(expected, args);
		}
		// a form without a charset is read as UTF-8
		assertEquals("\u00e9", serverRequest(new RestBinding(), "/text", "0=%C3%A9&.s=0").getArgs()[0]);
	}

	@Test
	public void descriptionOfANestedInterface() throws Exception {
		ServiceProtocolRegister register = new ServiceProtocolRegister();
		register.register("rest", new RestBinding());
		List<Object> calls = new ArrayList<Object>();
		// A GET whose query is "rest" and whose path is PATH alone; only the response proxy's
		// calls are kept for checking.
		new Listener(register).act(new HttpConnection((HttpServletRequest) servlet(HttpServletRequest.class, "", "rest", "",
				new ArrayList<Object>()), (HttpServletResponse) servlet(HttpServletResponse.class, "", null, "", calls)));
		// With the request's date header far in the future, the description must be answered with
		// 304 Not Modified.
		assertEquals(HttpServletResponse.SC_NOT_MODIFIED, calls.get(calls.indexOf("setStatus") + 1));
	}

	/**
	 * @param reply the body of the reply; null: the reply fails with an error status and no error body
	 */
	static IConnection client(final byte[] reply, final List<Object> closes) {
		// A null reply makes getInputStream throw an IOException with a 500 message; otherwise
		// every call returns the same stream.
		final InputStream in = reply == null ? null : new ByteArrayInputStream(reply);
		return (IConnection) Proxy.newProxyInstance(BindingsTest.class.getClassLoader(), new Class[] { IConnection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
						if (m.getName().equals("getInputStream") && in == null) {
							throw new IOException("Server returned HTTP response code: 500");
						}
						if (m.getName().equals("close")) {
							closes.add(m);
						}
						// Each getOutputStream call gets a fresh buffer, so whatever the binding
						// writes is dropped.
						return m.getName().equals("getInputStream") ? in
								: m.getName().equals("getOutputStream") ? new ByteArrayOutputStream() : null;
					}
				});
	}

	@Test
	public void clientReplies() throws Exception {
		List<Object> closes = new ArrayList<Object>();
		// The failing connection must give a Response holding the exception rather than a thrown
		// one.
		Response resp = new RestBinding().sendRequest(new Request<Calls>(Calls.class, client(null, closes),
				Calls.class.getMethod("text", String.class), new Object[] { "x" }, null));
		assertNotNull(resp.getException());

		// Builds a Hessian 2 reply whose result is a stream of the three bytes "abc".
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		Hessian2Output out = new Hessian2Output(reply);
		out.startReply();
		out.writeObject(new ByteArrayInputStream("abc".getBytes("UTF-8")));
		out.completeReply();
		out.close();
		closes.clear();
		resp = new HessianBinding().sendRequest(new Request<Calls>(Calls.class, client(reply.toByteArray(), closes),
				Calls.class.getMethod("stream"), new Object[0], null));
		assertNull(resp.getException());
		// The connection must stay open while the result stream has not been read.
		assertTrue(closes.isEmpty());
		InputStream s = (InputStream) resp.getResult();
		assertEquals("abc", new String(new byte[] { (byte) s.read(), (byte) s.read(), (byte) s.read() }, "UTF-8"));
		s.close();
		// Closing the result stream closes the connection exactly once.
		assertEquals(1, closes.size());
	}

	@Test
	public void exceptionOfAReplyIsAnException() {
		RestResultExceptionInfo ei = new RestResultExceptionInfo();
		// Counted is no Throwable, so buildException must give a plain RuntimeException without
		// ever constructing Counted, leaving made at 0.
		ei.messageType = Counted.class.getName();
		ei.message = "no";
		assertEquals(RuntimeException.class, ei.buildException().getClass());
		assertEquals(0, Counted.made);
		// For a real exception class the message "no" is carried over.
		ei.messageType = IllegalStateException.class.getName();
		assertEquals("no", ei.buildException().getMessage());
	}

	@Test
	public void proxyOfAnInterfaceWhoseLoaderHasItsOwnCopies() throws Exception {
		// A null parent makes the loader see only these three code locations, so the Calls it
		// loads is a different Class from the test's own.
		URLClassLoader own = new URLClassLoader(new URL[] { location(Calls.class), location(ISaasableRemoteProxy.class),
				location(IRemoteProxy.class) }, null);
		Class<?> calls = own.loadClass(Calls.class.getName());
		ServiceProtocolRegister register = new ServiceProtocolRegister();
		register.register("http", new HttpClientTransport());
		register.register("rest", new RestBinding());
		// Port 1 is never contacted because the test makes no call through the proxy.
		Object p = new WSRemoteProtocolProvider(register, null).lookup(new ServiceURL("ws", "rest", "http://127.0.0.1:1/easyservice/"
				+ calls.getName()), calls);
		assertTrue(calls.isInstance(p) && p instanceof ISaasableRemoteProxy);
		// the cached loader keeps no interface loader alive
		WeakReference<ClassLoader> gone = new WeakReference<ClassLoader>(own);
		own.close();
		own = null;
		calls = null;
		p = null;
		for (int i = 0; i < 20 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(gone.get());
	}

	/**
	 * The jar or directory the class was loaded from.
	 */
	static URL location(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}
}
