/*
 * Checks IPv6 containment lookups against one range whose last group runs from 0003 to 155, which
 * is added before each test and cleared after it.
 */
package com.garvanix.common.ejb.index.tests;

import com.garvanix.common.ejb.index.IPV6SegmentMemoryIndex;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IPV6SegmentMemoryIndexTest {

	IPV6SegmentMemoryIndex<String> index = new IPV6SegmentMemoryIndex<String>();

	@Before
	public void setUp() throws Exception {
		index.addIPRange("2211:3201:1401:0:c8ff:fe4d:db39:0003",
				"2211:3201:1401:0:c8ff:fe4d:db39:155", "3-155");
	}

	@Test
	public void testStringRange() {
		String[] ips = { "2211:3201:1401:0:c8ff:fe4d:db39:0155",
				"2211:3201:1401:0:c8ff:fe4d:db39:0002",
				"2211:3201:1401:0:c8ff:fe4d:db39:0034",
				"2211:3201:1401:0:c8ff:fe4d:db39:4",
				"2211:3201:1401:0:c8ff:fe4d:db39:76",
				"2211:3201:1401:0:c8ff:fe4d:db39:224", "0:0:0:0:127:0:0:1" };
		// Groups are hex, so 155 means 0x155: 0155 (the same value), 0034, 4 and 76 fall inside,
		// 0002 lies below, 224 lies above, and the last address has a different prefix.
		boolean[] rts = { true, false, true, true, true, false, false };
		int i = 0;
		for (String ip : ips) {
			String rt = index.searchLuck(ip);
			System.out.println(i + " " + ip + " expect " + rts[i] + ", meet "
					+ (rt != null) + "," + rt);
			Assert.assertEquals(rts[i], rt != null);
			i++;
		}
	}

	@After
	public void tearDown() throws Exception {
		index.reset();
	}
}
