/*
 * Points the config path at the test server.xml, then gets the mock service. The test checks
 * lookup by locale, fallback to the default language for French, formatting with arguments, a conf
 * override of a bundle text, the global word space, and null for an unknown key or namespace.
 */
package com.garvanix.common.i18n.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvanix.common.i18n.I18nService;

import java.io.File;
import java.util.Locale;

import org.junit.Test;

public class I18nMockTest {

	@Test
	public void namespacesFromManifestsWithConfOverrides() {
		// Must be set before getMock so the conf overrides are read from this file. The path is
		// relative to the working directory, and the property stays set for the rest of the JVM.
		System.setProperty("GARVANIX_ES_CFG_PATH", new File("target/test-classes/conf/server.xml").getAbsolutePath());
		I18nService any = I18nServiceImp.getMock();
		I18nService ns = any.getI18nService("test.i18n");
		assertEquals("你好", ns.getString("hello", Locale.SIMPLIFIED_CHINESE));
		assertEquals("default language", "hello", ns.getString("hello", Locale.FRENCH));
		assertEquals("你好，Bob", ns.getFormattedString("greet", new Object[] { "Bob" }, Locale.SIMPLIFIED_CHINESE));
		assertEquals("conf/es-i18n overrides the bundle's text", "see you", ns.getString("bye", Locale.ENGLISH));
		assertEquals(" ", any.getGlobalString(I18nService.I18N_GENERAL_NAMESPACE, I18nService.I18N_WORD_SPACE, Locale.ENGLISH));
		assertNull(ns.getString("unknown.key", Locale.ENGLISH));
		assertNull(any.getI18nService("unknown.namespace"));
		assertNull(any.getGlobalString("unknown.namespace", "hello", Locale.ENGLISH));
	}
}
