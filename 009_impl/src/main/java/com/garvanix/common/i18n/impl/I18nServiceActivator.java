/*
 * Finds i18n XML in active bundles and in the configuration directory, parses each file into a
 * per-bundle namespace set, and starts one i18n service component per namespace through the
 * component factory. Parsed sets are kept by bundle id in a static map that the service components
 * read when they activate. Created components are kept per bundle so they can be disposed when the
 * bundle changes or goes away. On activation the conf directory's files are parsed first and fill
 * the conf map without starting components. The tracker then loads the already-active bundles, and
 * only after that are components started for the conf files.
 */
package com.garvanix.common.i18n.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.i18n.I18nMultiNamespace;
import com.garvanix.common.i18n.I18nSingleNamespace;
import com.garvanix.common.log.ILog;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.XMLParseException;
import com.garvanix.osgi.es.util.BundleTracker;
import com.garvanix.osgi.es.util.BundleTrackerCustomizer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

@EasyService(noservice = true)
public class I18nServiceActivator implements BundleTrackerCustomizer {
	BundleTracker bundleTracker;

	@ESRef(target = "(component.factory=com.garvanix.common.i18n.I18nService_ES_Factory)")
	static ComponentFactory cf;
	@ESRef
	IEasyServiceConfAdmin confAdmin;
	@ESRef
	IEasyObjectXMLTransformer xtf;
	@ESRef
	ILog log;

	static Bundle activatorBundle;
	/**
	 * Holds the component instances created for each bundle; modifying or removing that bundle
	 * disposes exactly these.
	 */
	static Map<Bundle, List<ComponentInstance>> i18nComponetServiceMap = Collections
			.synchronizedMap(new HashMap<Bundle, List<ComponentInstance>>());
	/**
	 * Holds the parsed namespace sets by bundle id, which I18nServiceImp.activate reads through
	 * the component's register-bundle property. Entries are not removed when a bundle's components
	 * are disposed.
	 */
	static Map<Long, I18nMultiNamespace> i18nNamespaceMap = Collections
			.synchronizedMap(new HashMap<Long, I18nMultiNamespace>());
	/**
	 * key: namespace
	 * 
	 */
	static Map<String, I18nSingleNamespace> i18nMapInConf = new HashMap<String, I18nSingleNamespace>();

	void addI18nXML(Bundle bundle) {
		// The single i18n.xml is found with getResource, while files under es-i18n are found
		// recursively among the bundle's own entries with findEntries. All of them merge into the
		// same bundle entry.
		URL url = bundle.getResource("META-INF/i18n.xml");
		if (url != null) {
			loadSingleI18nXml(bundle, url);
		}
		Enumeration<URL> cns = bundle.findEntries("META-INF/es-i18n/", "*.xml", true);
		while (cns != null && cns.hasMoreElements()) {
			URL url1 = cns.nextElement();
			loadSingleI18nXml(bundle, url1);
		}
	}

	public I18nMultiNamespace loadSingleI18nXml(Bundle bundle, URL url) {
		return loadSingleI18nXml(bundle, url, true);
	}

	public I18nMultiNamespace loadSingleI18nXml(Bundle bundle, URL url, boolean create) {
		try {
			I18nMultiNamespace mn = xtf.parse(url, I18nMultiNamespace.class);
			I18nMultiNamespace oldmn = i18nNamespaceMap.get(bundle.getBundleId());
			// Within one bundle, a later file's namespace replaces an earlier one of the same
			// name, because putAll overwrites by key.
			if (oldmn != null) {
				oldmn.getI18nNamespaces().putAll(mn.getI18nNamespaces());
			} else {
				i18nNamespaceMap.put(bundle.getBundleId(), mn);
			}
			List<ComponentInstance> list = i18nComponetServiceMap.get(bundle);
			if (list == null) {
				list = new ArrayList<ComponentInstance>();
				i18nComponetServiceMap.put(bundle, list);
			}
			// create the real i18n service
			if (create) {
				for (Map.Entry<String, I18nSingleNamespace> en : mn.getI18nNamespaces().entrySet()) {
					Dictionary dic = new Hashtable();
					dic.put("register-bundle", bundle.getBundleId());
					dic.put("namespace", en.getKey());
					list.add(cf.newInstance(dic));
				}
			}
			return mn;
		} catch (XMLParseException e) {
			log.warn("解析xml失败：" + url, e);
			return null;
		}
	}

	void removeI18nXML(Bundle bundle) {
		// Only the components are disposed; the parsed namespace set stays in i18nNamespaceMap, so
		// a following addI18nXML merges the reloaded files into it.
		List<ComponentInstance> list = i18nComponetServiceMap.remove(bundle);
		if (list != null) {
			for (ComponentInstance ci : list) {
				ci.dispose();
			}
		} else {
			return;
		}
	}

	@Override
	public Object addingBundle(Bundle bundle) {
		addI18nXML(bundle);
		return bundle;
	}

	@Override
	public void modifiedBundle(Bundle bundle, Object object) {
		removeI18nXML(bundle);
		addI18nXML(bundle);
	}

	@Override
	public void removedBundle(Bundle bundle, Object object) {
		removeI18nXML(bundle);
	}

	protected void activate(ComponentContext context) {
		activatorBundle = context.getBundleContext().getBundle();
		File i18ndir = new File(confAdmin.getConfRoot(), "es-i18n");
		String[] fs = i18ndir.list();
		List<URL> confXmls = new ArrayList<URL>();
		if (fs != null) {
			for (String f : fs) {
				if (f.endsWith(".xml")) {
					try {
						URL xml = new File(i18ndir, f).toURL();
						// With create=false the file is parsed into the activator bundle's entry
						// without starting components. A file that fails to parse yields null and
						// adds nothing to the conf map.
						I18nMultiNamespace mn = loadSingleI18nXml(context.getBundleContext().getBundle(), xml, false);
						if (mn != null) {
							i18nMapInConf.putAll(mn.getI18nNamespaces());
						}
						confXmls.add(xml);
					} catch (MalformedURLException e) {

					}
				}
			}
		}
		// the bundles started before this one get their shipped namespaces (with the conf's overrides) first: a
		// conf-only copy would satisfy their components without the strings it does not override
		bundleTracker = new BundleTracker(context.getBundleContext(), Bundle.ACTIVE, this);
		bundleTracker.open();
		// Each conf file is parsed a second time, now starting one component per namespace.
		for (URL xml : confXmls) {
			loadSingleI18nXml(activatorBundle, xml, true);
		}
	}

	protected void deactivate(ComponentContext context) {
		bundleTracker.close();
		bundleTracker = null;
	}
}
