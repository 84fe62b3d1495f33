/*
 * Checks that IPSegmentMemoryIndex matches compressed and full IPv6 forms alike. 2001:db8::ff
 * falls inside 2001:db8:: to 2001:db8::ffff, while 2001:db8::1:0 lies just past that end. ::1
 * converts to the same number as 0:0:0:0:0:0:0:1.
 */
package com.garvanix.common.ejb.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IPV6Test {

	@Test
	public void compressedAddressesInRanges() {
		IPSegmentMemoryIndex<String> index = new IPSegmentMemoryIndex<String>();
		index.addIPV6Range("2001:db8::", "2001:db8::ffff", "doc");
		assertEquals("doc", index.searchLuck("2001:db8::1"));
		assertEquals("doc", index.searchLuck("2001:db8:0:0:0:0:0:ff"));
		assertNull(index.searchLuck("2001:db8::1:0"));
		assertEquals(new IPV6("0:0:0:0:0:0:0:1").getInteger(), new IPV6("::1").getInteger());
		index.addIPV6Range("::1", "::2", "loopback");
		assertEquals("loopback", index.searchLuck("::1"));
	}
}
