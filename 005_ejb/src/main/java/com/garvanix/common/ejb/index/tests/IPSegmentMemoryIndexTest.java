package com.garvanix.common.ejb.index.tests;

import com.garvanix.common.ejb.index.IPSegmentMemoryIndex;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IPSegmentMemoryIndexTest {
	IPSegmentMemoryIndex<String> index = new IPSegmentMemoryIndex<String>();

	@Before
	public void setUp() throws Exception {
		index.addIPRange("162.105.114.1", "162.105.114.255",
				"162.105.114.1-162.105.114.255");
	}

	@Test
	public void testStringRange() {
		String[] ips = { "162.105.114.1", "162.105.114.255", "162.105.114.2",
				"162.105.114.125", "163.105.114.215", "127.0.0.1" };
		// Both bounds match. The other two fall outside the range, one in the first octet and one
		// as loopback.
		boolean[] rts = { true, true, true, true, false, false };
		int i = 0;
		for (String ip : ips) {
			String rt = index.searchLuck(ip);
			System.out.println(i + " " + ip + " expect " + rts[i] + ", meet "
					+ (rt != null));
			Assert.assertEquals(rts[i], rt != null);
			i++;
		}
	}

	@After
	public void tearDown() throws Exception {
		index.reset();
	}
}
