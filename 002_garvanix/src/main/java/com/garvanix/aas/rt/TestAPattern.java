/*
 * JUnit tests for APattern wildcard matching: a pattern with * at both ends, one with * in the
 * middle, and one with * in the middle and at the end.
 */
package com.garvanix.aas.rt;

import org.junit.Assert;
import org.junit.Test;

public class TestAPattern {

	@Test
	public void testEqualsBasicData() {
		APattern ap = new APattern();
		// Splits into ["", "", "/com.garvanix.common.security.test/", ""], so only the middle
		// literal must occur in the candidate.
		ap.parse("*/com.garvanix.common.security.test/*");
		Assert.assertTrue(ap.equals("good/com.garvanix.common.security.test/lppd"));
		Assert.assertTrue(ap.equals("good/com.garvanix.common.security.test/"));
		Assert.assertTrue(ap.equals("/com.garvanix.common.security.test/lppd"));
		Assert.assertTrue(ap.equals("/com.garvanix.common.security.test/"));
		Assert.assertFalse(ap.equals("/e1du.calis.common.security.test/"));
		Assert.assertFalse(ap.equals("/e1du.calis.common.security.test/q"));
		Assert.assertFalse(ap.equals("gdd/e1du.calis.common.security.test/q"));
		
		
		
		
		APattern p2 = new APattern();
		// Splits into a prefix and a suffix, so the candidate must start with /com.garvanix. and
		// end with .security.test/ without the two overlapping.
		p2.parse("/com.garvanix.*.security.test/");
		
		Assert.assertTrue(p2.equals("/com.garvanix.common.security.test/"));
		Assert.assertTrue(p2.equals("/com.garvanix.common-dfsd--.security.test/"));
		Assert.assertFalse(p2.equals("/e1du.calis.common.security.test/"));
		Assert.assertFalse(p2.equals("/e1du.calis.common.security.test/q"));
		Assert.assertFalse(p2.equals("gdd/e1du.calis.common.security.test/q"));
		Assert.assertFalse(p2.equals("/com.garvanix.c.security.retest/"));
		
		APattern p3 = new APattern();
		// The suffix becomes a middle segment found by indexOf, with an empty last segment, so
		// trailing text such as q111 is allowed.
		p3.parse("/com.garvanix.*.security.test/*");
		
		Assert.assertTrue(p3.equals("/com.garvanix.common.security.test/"));
		Assert.assertTrue(p3.equals("/com.garvanix.common-dfsd--.security.test/"));
		Assert.assertTrue(p3.equals("/com.garvanix.common.security.test/q111"));
		Assert.assertFalse(p3.equals("/e1du.calis.common.security.test/"));
		Assert.assertFalse(p3.equals("/e1du.calis.common.security.test/q111"));
		Assert.assertFalse(p3.equals("gdd/e1du.calis.common.security.test/q"));
		Assert.assertFalse(p3.equals("/com.garvanix.c.security.retest/"));
		Assert.assertFalse(p3.equals("g/com.garvanix.c.security.retest/"));
	}

}
