/*
 * Loads namespace test.i18n outside any OSGi container, through getI18nServiceInJSE with an XML
 * transformer, and reads two English strings from it.
 */
package com.garvanix.common.i18n.impl;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import java.util.Locale;

import org.junit.Test;

public class I18nJseTest {

	@Test
	public void plainJavaI18nFromListedResources() throws Exception {
		I18nService ns = I18nServiceImp.getI18nServiceInJSE("test.i18n", new EasyObjectXMLTransformerImpl());
		assertEquals("hello", ns.getString("hello", Locale.ENGLISH));
		assertEquals("bye", ns.getString("bye", Locale.ENGLISH));
	}
}
