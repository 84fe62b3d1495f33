/*
 * Checks that when the i18n activator starts while another active bundle already carries the
 * test.i18n resource, the first service the component factory creates for that namespace holds the
 * shipped strings with the conf overrides applied. The factory handler activates an I18nServiceImp
 * from the properties it is given and records that service's lookups before anything else can
 * touch it.
 */
package com.garvanix.common.i18n.impl;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

public class I18nServiceActivatorTest {

	/** a bundle that ships test.i18n is already started when 009 starts, and conf/es-i18n overrides its "bye" */
	@Test
	public void theFirstServiceOfAShippedNamespaceHasItsStringsWithTheConfOverrides() throws Exception {
		// Set before activate so the activator reads its configuration, and with it the es-i18n
		// overrides, from the test conf tree.
		System.setProperty("GARVANIX_ES_CFG_PATH", new File("target/test-classes/conf/server.xml").getAbsolutePath());
		// These static maps persist between tests in the same JVM; clearing them keeps strings or
		// namespaces from an earlier run from making test.i18n look already registered.
		I18nServiceImp.globalI18nService.clear();
		I18nServiceActivator.i18nMapInConf.clear();
		I18nServiceActivator.i18nNamespaceMap.clear();
		I18nServiceActivator.i18nComponetServiceMap.clear();
		// Holds only the first test.i18n service's two strings, because the isEmpty check skips
		// every later creation.
		final List<String> firstSeen = new ArrayList<String>();
		// Every call on this factory builds a new I18nServiceImp, activates it with the Dictionary
		// passed as a[0] as its component properties, and returns a ComponentInstance whose
		// getInstance yields it.
		I18nServiceActivator.cf = (ComponentFactory) I18nRemoteTest.fake(ComponentFactory.class, null,
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						I18nServiceImp imp = new I18nServiceImp();
						imp.activate((ComponentContext) I18nRemoteTest.proxy(ComponentContext.class, "getProperties", a[0]));
						if ("test.i18n".equals(((Dictionary) a[0]).get("namespace")) && firstSeen.isEmpty()) {
							firstSeen.add(imp.getString("hello", Locale.ENGLISH) + "/" + imp.getString("bye", Locale.ENGLISH));
						}
						return I18nRemoteTest.proxy(ComponentInstance.class, "getInstance", imp);
					}
				});
		// The map keys name Bundle methods and map them to their answers: bundle 9 is the
		// activator's own bundle, and bundle 1 copies its ACTIVE state and adds a getResource that
		// returns test-i18n.xml.
		Map<String, Object> own = new HashMap<String, Object>();
		own.put("getBundleId", Long.valueOf(9));
		own.put("getState", Integer.valueOf(Bundle.ACTIVE));
		Map<String, Object> shipping = new HashMap<String, Object>(own);
		shipping.put("getBundleId", Long.valueOf(1));
		shipping.put("getResource", new File("target/test-classes/test-i18n.xml").toURI().toURL());
		Map<String, Object> bc = new HashMap<String, Object>();
		bc.put("getBundle", I18nRemoteTest.fake(Bundle.class, own, null));
		Bundle shipper = (Bundle) I18nRemoteTest.fake(Bundle.class, shipping, null);
		// getBundles lists both bundles, so the activator can find the shipped namespace among the
		// bundles that are already started.
		bc.put("getBundles", new Bundle[] { (Bundle) bc.get("getBundle"), shipper });
		I18nServiceActivator activator = new I18nServiceActivator();
		// The conf admin and the XML transformer come from prepareMock because activate needs both
		// to load and merge the namespace.
		activator.confAdmin = (IEasyServiceConfAdmin) EasyServiceManagerImpMock
				.prepareMock("com.garvanix.common.conf.impl.EasyServiceConfAdminImp");
		activator.xtf = (IEasyObjectXMLTransformer) EasyServiceManagerImpMock
				.prepareMock("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl");
		activator.activate((ComponentContext) I18nRemoteTest.proxy(ComponentContext.class, "getBundleContext",
				I18nRemoteTest.fake(BundleContext.class, bc, null)));
		// "hello" comes from the shipped file and "see you" is the conf value for "bye"; an empty
		// list means no test.i18n service was created.
		assertEquals("[hello/see you]", firstSeen.toString());
	}
}
