/*
 * Checks APattern wildcard matching through equals on plain strings: "*" matches any run, "?"
 * exactly one character, and literal text must cover the whole string. Also checks AString against
 * patterns and their clones, and comparisons with NULL and AObject.
 */
package com.garvanix.aas.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class APatternTest {

	private static APattern p(String s) {
		APattern p = new APattern();
		p.parse(s);
		return p;
	}

	@Test
	public void wildcardSegmentsDoNotOverlap() {
		// The leading and trailing "ab" cannot share letters, so at least four characters are
		// needed.
		assertFalse(p("ab*ab").equals("ab"));
		assertTrue(p("ab*ab").equals("abab"));
		assertFalse(p("ab*b*").equals("ab"));
		assertTrue(p("a*c*e").equals("abcde"));
		assertFalse(p("a*c*e").equals("aec"));
	}

	@Test
	public void questionMarkAndPlainText() {
		assertTrue(p("a?c").equals("abc"));
		assertFalse(p("a?c").equals("ac"));
		assertTrue(p("abc").equals("abc"));
		assertFalse(p("abc").equals("abcd"));
		assertTrue(p("*").equals("anything"));
	}

	@Test
	public void stringValuesMatchPatternValuesAndCompareWithObjectsAndNull() {
		AString s = new AString("abc");
		assertTrue(s.equals(p("a*")));
		assertTrue(s.equals(p("a*").clone()));
		assertTrue(new AString("x").compareTo((GeneralData) GeneralData.NULL) != 0);
		// The comparison result is exactly -1, not just a negative number.
		assertEquals(-1, new AObject(1).compareTo((GeneralData) new AObject(2)));
	}
}
