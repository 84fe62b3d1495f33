/*
 * Posts JSON-RPC bodies to the running program at /easyservice/ plus an interface name and checks
 * the status code and body together. One call is a plain echo; the other is a comet subscription
 * on a topic no one publishes to, which is expected to answer with a null result once its timeout
 * passes.
 */
package com.garvanix.easyservice.dist;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.remote.comtest.client.TestServletImp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * The JSON-RPC binding in the running program, and a comet subscription suspended through the HttpService's
 * request (servlet async) until its timeout.
 */
public class JsonCometCalls {

	static String post(String iface, String body) throws Exception {
		// The port comes from the same comtest.port property the suite starts the program on.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("comtest.port")
				+ "/easyservice/" + iface).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "x-application/es:ws-json-http");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// The status code and body are joined so that one assertEquals checks both.
		return c.getResponseCode() + " " + TestServletImp.stream2String(c.getInputStream(), "utf-8");
	}

	@Test
	public void jsonCallAndSubscriptionTimeout() throws Exception {
		assertEquals("200 {\"id\":\"1\",\"result\":-37}", post("com.garvanix.common.remote.comtest.IDatatypeEchoService",
				"{id:\"1\",method:\"minus\",params:[3,40]}"));
		// The body is expected only after the subscription's timeout, with null as the result.
		assertEquals("200 {\"id\":\"2\",\"result\":null}", post("com.garvanix.common.remote.core.comet.ICometService",
				"{id:\"2\",method:\"subscribe\",params:[\"nobody publishes\",300]}"));
	}
}
