/*
 * Tests merging i18n namespaces received from another node. Static hooks of the activator and the
 * remote access service are replaced with proxies. The component factory proxy builds a fresh
 * I18nServiceImp for each new instance and activates it with the properties the factory was given.
 * A remote service proxy returns one namespace holding one item. After mergeRemoteI18n, the global
 * service map must hold that namespace and answer its English text.
 */
package com.garvanix.common.i18n.impl;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.i18n.I18nItem;
import com.garvanix.common.i18n.I18nLocaleData;
import com.garvanix.common.i18n.I18nRemoteAccessService;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.i18n.I18nSingleNamespace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

public class I18nRemoteTest {

	@Test
	public void remoteNodeI18nMergedIntoServices() {
		// These static fields stay replaced for the rest of the JVM, for any later test that uses
		// them.
		I18nServiceActivator.activatorBundle = (Bundle) proxy(Bundle.class, "getBundleId", Long.valueOf(7));
		I18nRemoteAccessServiceImp.cf = (ComponentFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ComponentFactory.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						I18nServiceImp imp = new I18nServiceImp();
						// a[0] holds the properties of the instance being created, and they become
						// the new component's properties.
						imp.activate((ComponentContext) proxy(ComponentContext.class, "getProperties", a[0]));
						return proxy(ComponentInstance.class, "getInstance", imp);
					}
				});
		final Map<String, I18nSingleNamespace> remote = new HashMap<String, I18nSingleNamespace>();
		I18nSingleNamespace sn = new I18nSingleNamespace();
		sn.setNamespace("remote.ns");
		I18nItem item = new I18nItem();
		item.setKey("k");
		item.setDefaultLang("en");
		item.getLocaleDataMap().put("en", new I18nLocaleData("en", "from the other node"));
		sn.getItems().put("k", item);
		remote.put("remote.ns", sn);
		new I18nRemoteAccessServiceImp().mergeRemoteI18n((I18nRemoteAccessService) proxy(I18nRemoteAccessService.class,
				"getI18nMapInConf", remote));
		I18nService merged = I18nServiceImp.globalI18nService.get("remote.ns");
		assertEquals("from the other node", merged.getString("k", Locale.ENGLISH));
	}

	/**
	 * Answers the named method with the value and every other method with null, apart from
	 * hashCode and equals, which fake handles.
	 */
	static Object proxy(Class<?> itf, final String method, final Object value) {
		return fake(itf, Collections.singletonMap(method, value), null);
	}

	/** answers the named methods with the given values, or hands every call to the handler */
	static Object fake(Class<?> itf, final Map<String, Object> answers, final InvocationHandler handler) {
		return Proxy.newProxyInstance(I18nRemoteTest.class.getClassLoader(), new Class[] { itf }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				// hashCode returns an int, so a proxy answering null would throw
				// NullPointerException when unboxed. Identity keeps the proxies usable as map or
				// set keys.
				if (m.getName().equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(p));
				}
				if (m.getName().equals("equals")) {
					return Boolean.valueOf(p == a[0]);
				}
				return handler != null ? handler.invoke(p, m, a) : answers.get(m.getName());
			}
		});
	}
}
