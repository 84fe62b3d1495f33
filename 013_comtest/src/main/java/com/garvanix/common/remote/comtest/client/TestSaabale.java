/*
 * Tests tenant id handling on a remote ISaableService proxy. A new proxy must report a null tenant
 * id, and after EasyServiceClient.injectTenantId its getTenantId must return the injected value.
 * The same check runs once with the lookup by host and port, and once with an explicit "rest"
 * ServiceURL.
 */
package com.garvanix.common.remote.comtest.client;

import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.comtest.ConstsForTestCase;
import com.garvanix.common.remote.comtest.ISaableService;
import com.garvanix.common.remote.ws.EasyServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestSaabale {
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testNoTenant() throws IllegalArgumentException, MalformedURLException, IOException
	{
		ISaableService ss=(ISaableService) EasyServiceClient.lookup(ConstsForTestCase.host,ConstsForTestCase.port,ISaableService.class);
		Assert.assertNull(ss.getTenantId());
	}
	
	@Test
	public void testTenant() throws IllegalArgumentException, MalformedURLException, IOException
	{
		ISaableService ss=(ISaableService) EasyServiceClient.lookup(ConstsForTestCase.host,ConstsForTestCase.port,ISaableService.class);
		// This is checked before injection, so the later equality shows that the value came from
		// injectTenantId on this proxy.
		Assert.assertNull(ss.getTenantId());
		String mytenantId="mytenantId";
		EasyServiceClient.injectTenantId(ss,mytenantId);
		Assert.assertEquals(ss.getTenantId(), mytenantId);
	}
	@Test
	public void testTenantRest() throws IllegalArgumentException, MalformedURLException, IOException
	{
		// Uses the same endpoint path form as the echo-service tests, so the tenant id is also
		// checked over the rest transport.
		ServiceURL url=new ServiceURL("ws","rest","http://"+ConstsForTestCase.host+":"+ConstsForTestCase.port+"/easyservice/"+ISaableService.class.getName());
		ISaableService ss=(ISaableService) EasyServiceClient.lookup(url,ISaableService.class,null);
		Assert.assertNull(ss.getTenantId());
		String mytenantId="mytenantId";
		EasyServiceClient.injectTenantId(ss,mytenantId);
		Assert.assertEquals(ss.getTenantId(), mytenantId);
	}

	@After
	public void tearDown() throws Exception 
	{
	}
}
