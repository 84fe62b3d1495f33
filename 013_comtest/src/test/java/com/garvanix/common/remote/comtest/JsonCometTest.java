/*
 * Sends plain HTTP requests to the comtest server's /easyservice/ path to check the JSON-RPC
 * binding and comet subscriptions. call POSTs a body with a content type, or does a GET when the
 * body is null, and returns the status and the body text. The JSON body, the rest path with
 * .c=json, the raw binding's request parameter and the ?json description are covered. So are
 * malformed or mismatched calls, and subscriptions ended by a publish or by their timeout.
 */
package com.garvanix.common.remote.comtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.remote.comet.IAsynMessage;
import com.garvanix.common.remote.comet.IAsynMessageStation;
import com.garvanix.common.remote.comtest.client.TestServletImp;
import com.garvanix.common.remote.core.comet.ICometService;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSON-RPC binding (body, rest's <code>.c=json</code>, raw's <code>request</code>, errors) and comet
 * subscriptions answered by a publish or by their timeout.
 */
public class JsonCometTest {
	/**
	 * A request body sent with this content type is handled by the JSON-RPC binding.
	 */
	static final String JSON = "x-application/es:ws-json-http";
	static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		ComtestServer.start();
		// base is built after start because the port may only be chosen when Jetty starts.
		base = "http://127.0.0.1:" + ComtestServer.getPort() + "/easyservice/";
	}

	static String[] call(String path, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// HttpURLConnection throws from getInputStream on 4xx and 5xx replies, so their body is
		// read from the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(c.getResponseCode()), TestServletImp.stream2String(in, "utf-8") };
	}

	@Test
	public void jsonRpcCallsThroughEachPath() throws Exception {
		String echo = IDatatypeEchoService.class.getName();
		// Keys may be unquoted; minus(3, 40) gives 3 - 40 = -37, and the reply echoes the id "7".
		String[] r = call(echo, JSON, "{id:\"7\",method:\"minus\",params:[3,40]}");
		assertEquals("200", r[0]);
		assertEquals("{\"id\":\"7\",\"result\":-37}", r[1]);
		// A rest call carries no JSON-RPC id, so the reply's id is null.
		assertEquals("{\"id\":null,\"result\":-37}", call(echo + "/minus?a=3&b=40&.c=json", null, null)[1]);
		// The escape is written into the JSON text; the server decodes it, and the raw binding
		// returns the bare result with no JSON envelope.
		String req = URLEncoder.encode("{id:1,method:'echoString',params:['h\\u00e9']}", "UTF-8");
		assertEquals("h\u00e9", call(echo + "?.pf=es%3Aws-raw-http&request=" + req, null, null)[1]);
		r = call(echo + "?json", null, null);
		assertTrue(r[1], r[1].startsWith("EasyServiceClient._remoteProxyRegisterFromServer(\"" + base + echo + "\",[{\"name\":"));
	}

	@Test
	public void badCallsAreBadRequests() throws Exception {
		String echo = IDatatypeEchoService.class.getName();
		// The body is cut off, so no id can be read and the error reply carries id null.
		String[] r = call(echo, JSON, "{id:\"8\",method:\"minus\",params:[3,");
		assertEquals("400", r[0]);
		assertTrue(r[1], r[1].startsWith("{\"id\":null,\"error\":{") && r[1].contains("\"errorType\":\"ET_SE_BADREQ\""));
		// A well-formed call to an unknown method keeps its id "9" in the error reply.
		r = call(echo, JSON, "{id:\"9\",method:\"nosuch\",params:[]}");
		assertEquals("400", r[0]);
		assertTrue(r[1], r[1].startsWith("{\"id\":\"9\",\"error\":{") && r[1].contains("\"errorType\":\"ET_SE_METHOD_NOT_FOUND\"")
				&& r[1].contains("nosuch, or wrong param number"));
		// The string "x" where an int is expected is reported as a wrong parameter type.
		r = call(echo, JSON, "{id:\"10\",method:\"minus\",params:[3,\"x\"]}");
		assertTrue(r[1], r[0].equals("400") && r[1].contains("\"errorType\":\"ET_SE_WRONG_PARAMTYPE\""));
	}

	@Test
	public void subscriptionIsAnsweredByAMatchingPublish() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<String[]> sub = pool.submit(new Callable<String[]>() {
				public String[] call() throws Exception {
					// Subscribes to "news" with a 20000 ms timeout; the call blocks until it is
					// answered, so it runs on the pool thread.
					return JsonCometTest.call(ICometService.class.getName(), JSON, "{id:\"s\",method:\"subscribe\",params:[\"news\",20000]}");
				}
			});
			IAsynMessageStation station = EasyServiceManagerImpMock.getMock().getService(IAsynMessageStation.class, null);
			long end = System.currentTimeMillis() + 10000;
			// The pair is published repeatedly for up to 10 seconds because the subscription may
			// not be registered when the first publish goes out; "other" does not match and must
			// not answer it.
			while (!sub.isDone() && System.currentTimeMillis() < end) {
				station.publish(message("other", "not for you"));
				station.publish(message("news", "hello"));
				Thread.sleep(50);
			}
			assertEquals("200", sub.get(1, TimeUnit.SECONDS)[0]);
			assertEquals("{\"id\":\"s\",\"result\":\"hello\"}", sub.get()[1]);
			long t0 = System.currentTimeMillis();
			// Nothing is published for "none", so this call returns only when its 300 ms timeout
			// ends, with a null result.
			String[] r = call(ICometService.class.getName(), JSON, "{id:\"t\",method:\"subscribe\",params:[\"none\",300]}");
			assertEquals("{\"id\":\"t\",\"result\":null}", r[1]);
			assertTrue(System.currentTimeMillis() - t0 >= 300);
		} finally {
			pool.shutdownNow();
		}
	}

	/**
	 * Builds a message that matches only a pattern equal to its own, with the given content.
	 */
	static IAsynMessage message(final String pattern, final String content) {
		return new IAsynMessage() {
			public boolean matchPatttern(Object p) {
				return pattern.equals(p);
			}

			public Object getContent() {
				return content;
			}
		};
	}
}
