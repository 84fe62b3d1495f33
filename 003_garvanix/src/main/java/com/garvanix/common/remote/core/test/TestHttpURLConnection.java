/*
 * Opens an HTTP connection to a fixed URL, then prints the URL's host, its port, the IP address
 * the host resolves to, and the connection object.
 */
package com.garvanix.common.remote.core.test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class TestHttpURLConnection {
	public static void main(String[] args) throws MalformedURLException, IOException {
		HttpURLConnection c=(HttpURLConnection) new URL("http://portal.campus.example/infoPortal/pageFlows/common/livingGuide/telephone.jsp").openConnection();
		c.connect();
		System.out.println(c.getURL().getHost());
		// URL.getPort returns -1 when the URL names no explicit port, as it does here.
		System.out.println(c.getURL().getPort());
		System.out.println(InetAddress.getByName(c.getURL().getHost()).getHostAddress());
		System.out.println(c);
	}
}
