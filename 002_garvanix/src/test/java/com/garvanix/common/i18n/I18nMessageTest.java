/*
 * Tests locale lookup on I18nItem and how SuperException and SuperRuntimeException translate their
 * messages through an I18nService set by a static setter. The exception test installs a dynamic
 * proxy as that service which answers one namespace, key and locale triple and returns null for
 * anything else. The assertions show that a null answer leaves the raw message in place.
 */
package com.garvanix.common.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvanix.common.SuperException;
import com.garvanix.common.SuperRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class I18nMessageTest {

	/**
	 * The service is static state shared by all tests, so it is reset to null after each one.
	 */
	@After
	public void noI18n() {
		SuperException.setI18n(null);
	}

	@Test
	public void itemFallsBackToDefaultLanguage() {
		I18nItem item = new I18nItem();
		item.setDefaultLang("en");
		item.getLocaleDataMap().put("en", new I18nLocaleData("en", "Hello"));
		item.getLocaleDataMap().put("zh_CN", new I18nLocaleData("zh_CN", "你好"));
		assertEquals("你好", item.getString(Locale.SIMPLIFIED_CHINESE));
		// FRENCH has no entry and falls back to the default "en"; once the default is "de", which
		// has no entry either, the lookup yields null.
		assertEquals("Hello", item.getString(Locale.FRENCH));
		item.setDefaultLang("de");
		assertNull(item.getString(Locale.FRENCH));
	}

	@Test
	public void exceptionMessageLookedUpByClassAndRawMessage() {
		// namespace = exception class name, key = raw message
		I18nService i18n = (I18nService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { I18nService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						if (m.getName().equals("getGlobalString") && SuperException.class.getName().equals(a[0])
								&& "not.found".equals(a[1]) && Locale.CHINA.equals(a[2])) {
							return "没找到";
						}
						return null;
					}
				});
		SuperException.setI18n(i18n);
		assertEquals("没找到", new SuperException("not.found").getMessage(Locale.CHINA));
		assertEquals("not.found", new SuperException("not.found").getMessage(Locale.ENGLISH));
		assertEquals("other", new SuperException("other").getMessage(Locale.CHINA));
		assertEquals("other", new SuperRuntimeException("other").getMessage(Locale.CHINA));
		// The lookup misses, so the raw pattern is formatted: "other {0}" with 1 gives "other 1".
		assertEquals("other 1", new SuperRuntimeException("other {0}").getFormatedMessage(Locale.CHINA, new Object[] { 1 }));

		// variables are translated through the service; a null one is kept
		I18nItem item = new I18nItem();
		item.setDefaultLang("en");
		item.getLocaleDataMap().put("en", new I18nLocaleData("en", "{0} of {1}"));
		item.setVarI18n(true);
		item.setExternService(i18n);
		assertEquals("null of x", item.getFormattedString(new Object[] { null, "x" }, Locale.ENGLISH));
	}
}
