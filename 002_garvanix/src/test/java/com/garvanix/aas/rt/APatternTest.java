package com.garvanix.aas.rt;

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
}
