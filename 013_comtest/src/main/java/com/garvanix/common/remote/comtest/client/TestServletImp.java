/*
 * Fetches a static page from a running web app over HTTP and compares its text exactly. It also
 * provides stream2String, which the other client tests reuse to read HTTP replies.
 */
package com.garvanix.common.remote.comtest.client;

import com.garvanix.common.remote.comtest.ConstsForTestCase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestServletImp {

	@Before
	public void setUp() throws Exception 
	{
	}

	/**
	 * Reads the whole stream as text in the given charset, up to 1024 chars at a time, until read
	 * returns -1 at end of stream; the caller keeps ownership and must close the stream.
	 */
	public static String stream2String(InputStream in,String encode) throws IOException
	{
		BufferedReader reader=new BufferedReader(new InputStreamReader(in,encode));
		char[] buf=new char[1024];
		int c=0;
		StringBuilder sb=new StringBuilder();
		while((c=reader.read(buf))>0)
		{
			sb.append(buf,0,c);
		}
		return sb.toString();
	}
	
	@Test
	public void testSimpleHtmlFile() throws Exception 
	{
		URL	url=new URL("http://"+ConstsForTestCase.host+":"+ConstsForTestCase.port+"/testWebApp/servlettest/testSimpleHtml.htm");
		InputStream in=url.openStream();
		String remoteHtml=stream2String(in,"utf-8");
		in.close();
		String html="<html><body>good, testSimpleHtml.htm</body></html>";
		// No whitespace is normalised here, so any extra newline in the served file fails the
		// test.
		Assert.assertEquals(html, remoteHtml);
	}

	@After
	public void tearDown() throws Exception 
	{
	}

}
