/*
 * Checks that a lookup by host, port and interface finds an ISimpleTargetService. It also checks
 * that passing a filter string such as "(id=SimpleTarget1)" picks a distinct implementation, whose
 * getTarget must return the id named in the filter.
 */
package com.garvanix.common.remote.comtest.client;

import com.garvanix.common.remote.comtest.ConstsForTestCase;
import com.garvanix.common.remote.comtest.ISimpleTargetService;
import com.garvanix.common.remote.ws.EasyServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestSimpleTarget {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testSimpleTarget() throws IllegalArgumentException, MalformedURLException, IOException
	{
		ISimpleTargetService ts=(ISimpleTargetService) EasyServiceClient.lookup(ConstsForTestCase.host,ConstsForTestCase.port,ISimpleTargetService.class);
		Assert.assertNotNull(ts);
		// There are two lookups with different id filters; if both returned the same target, one
		// of the asserts below would fail.
		ISimpleTargetService ts1=(ISimpleTargetService) EasyServiceClient.lookup(ConstsForTestCase.host,ConstsForTestCase.port,ISimpleTargetService.class,"(id=SimpleTarget1)");
		ISimpleTargetService ts2=(ISimpleTargetService) EasyServiceClient.lookup(ConstsForTestCase.host,ConstsForTestCase.port,ISimpleTargetService.class,"(id=SimpleTarget2)");
		Assert.assertEquals("SimpleTarget1", ts1.getTarget());
		Assert.assertEquals("SimpleTarget2", ts2.getTarget());

	}
}
