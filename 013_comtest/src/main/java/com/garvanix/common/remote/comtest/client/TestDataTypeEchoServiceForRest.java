/*
 * JUnit tests that send values of many Java types through a remote IDatatypeEchoService proxy over
 * the "rest" transport and assert that each comes back equal to what was sent. setUp builds a new
 * proxy before each test from the host and port in ConstsForTestCase, so every test needs that
 * server running. Most tests only compare the echoed value. testMinus also fetches the same
 * operation with a plain HTTP GET and compares the raw XML reply.
 */
package com.garvanix.common.remote.comtest.client;

import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.comtest.ConstsForTestCase;
import com.garvanix.common.remote.comtest.IDatatypeEchoService;
import com.garvanix.common.remote.ws.EasyServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDataTypeEchoServiceForRest {
	IDatatypeEchoService echoService;
	@Before
	public void setUp() throws Exception {
		// The endpoint path is /easyservice/ followed by the interface's fully qualified name,
		// which is the same path testMinus builds by hand.
		ServiceURL url=new ServiceURL("ws","rest","http://"+ConstsForTestCase.host+":"+ConstsForTestCase.port+"/easyservice/"+IDatatypeEchoService.class.getName());
		echoService=(IDatatypeEchoService) EasyServiceClient.lookup(url,IDatatypeEchoService.class,null);
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testEchoByte() {
		Assert.assertEquals(new Byte((byte)1),echoService.echoByte(new Byte((byte)1)));
	}

	@Test
	public void testEchoDouble() {
		Double v=new Double(1111110.81);
		Assert.assertEquals(v,echoService.echoDouble(v));
	}
	@Test
	public void testEchoInteger() {
		Integer v=new Integer(12999);
		Assert.assertEquals(v, echoService.echoInteger(v));
	}
	@Test
	public void testEchoint() {
		int v=12999;
		Assert.assertEquals(v, echoService.echoint(v));
	}
	@Test
	public void testEchoLocale() {
		Locale v=Locale.getDefault();
		Assert.assertEquals(v, echoService.echoLocale(v));
	}
	@Test
	public void testEchoLong() {
		Long v=new Long(1299999999999L);
		Assert.assertEquals(v, echoService.echoLong(v));
	}
	@Test
	public void testEchoilong() {
		long v=1299999999999L;
		Assert.assertEquals(v, echoService.echoilong(v));
	}
	@Test
	public void testEchoShort() {
		Short v=new Short((short)2389);
		Assert.assertEquals(v, echoService.echoShort(v));
	}
	@Test
	public void testEchoshort() {
		short v=2389;
		Assert.assertEquals(v, echoService.echoshort(v));
	}
	
	@Test
	public void testEchoString() {
		String v="testEchoString hello";
		Assert.assertEquals(v, echoService.echoString(v));
	}
	
	@Test
	public void testEchobyte() {
		byte v=80;
		Assert.assertEquals(v, echoService.echobyte(v));
	}
	@Test
	public void testEchobytea() {
		byte[] v={80,100,30};
		byte[] rtv=echoService.echobytea(v);
		Assert.assertEquals(v.length,rtv.length);
		for(int i=0;i<v.length;i++)
		{
			Assert.assertEquals(v[i],rtv[i]);
		}
	}
	@Test
	public void testEchoStringArray()
	{
		// One element is non-ASCII, so the check also covers character encoding along the
		// transport.
		String[] sa=new String[]{"good","bad","张三"};
		String[] rsa=echoService.echoArray(sa);
		Assert.assertEquals(sa.length, rsa.length);
		for(int i=0;i<sa.length;i++)
		{
			Assert.assertEquals(sa[i],rsa[i]);
		}
	}
	@Test
	public void testEchodouble() {
		double v=1111110.81;
		// A delta of 0 demands an exact match, so any loss of precision in transport fails the
		// test.
		Assert.assertEquals(v, echoService.echodouble(v), 0);
	}
	@Test
	public void testEchoFloat() {
		// The double literal is narrowed to float here, so the value sent is the nearest float,
		// not 1111110.81 itself.
		Float v=new Float(1111110.81);
		Assert.assertEquals(v, echoService.echoFloat(v));
	}
	@Test
	public void testEchofloat() {
		float v=1111110.8f;
		// This is an exact comparison, and 1111110.8f is also rounded to the nearest float before
		// it is sent.
		Assert.assertEquals(v, echoService.echofloat(v), 0);
	}
	
	@Test
	public void testList()
	{
		List<String> l=Arrays.asList("java","c","c++");
		// Arrays.asList gives a fixed-size List, and List equality goes by elements and order, so
		// the service may return any List type.
		Assert.assertEquals(l, echoService.echoList(l));
	}
	
	@Test
	public void testMap()
	{
		Map<String,Integer> m=new HashMap<String,Integer>();
		m.put("java", 5);
		m.put("c", 10);
		m.put("c++",3);
		// Map equality ignores iteration order, so the echoed map only needs the same three
		// key-value pairs.
		Assert.assertEquals(m, echoService.echoMap(m));
	}

	@Test
	public void testEchoException()
	{
		String msg="test exception";
		// fail runs only if no exception arrives; the catch then requires the RuntimeException
		// message to come back unchanged.
		try{
			echoService.echoException(msg);
			junit.framework.Assert.fail("echoException no expect Exception");
		}
		catch(RuntimeException e)
		{
			Assert.assertEquals(e.getMessage(), msg);
		}
	}
	
	@Test
	public void testMinus() throws IOException
	{
		int a=3;
		int b=40;
		// With a=3 and b=40 the expected result is -37, checked first through the proxy.
		Assert.assertEquals(a-b, echoService.minus(a, b));
		
		// Makes the same call as a GET, using the query keys a and b that match the @ParamList
		// names on the server's minus.
		URL	url=new URL("http://"+ConstsForTestCase.host+":"+ConstsForTestCase.port+"/easyservice/"+IDatatypeEchoService.class.getName()+"/minus?a="+a+"&b="+b);
		InputStream in=url.openStream();
		String  localXml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><Integer>"+(a-b)+"</Integer>";
		String remoteXml=TestServletImp.stream2String(in, "utf-8");
		in.close();
		// All whitespace is stripped from both sides, so line breaks or indentation in the reply
		// do not matter; here the expected text is the XML declaration followed by
		// <Integer>-37</Integer>.
		Assert.assertEquals(localXml.replaceAll("\\s+", ""), remoteXml.replaceAll("\\s+", ""));
	}
}
