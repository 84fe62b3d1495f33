/*
 * Provides one i18n lookup service per namespace; each instance wraps one parsed namespace and
 * answers string, formatted-string and sentence lookups from it. Every initialised instance puts
 * itself into a static namespace-to-service map, merging items with any earlier instance of the
 * same namespace and overlaying the conf directory's items. The global lookups go through that
 * map. Under OSGi, instances come from the component factory and find their namespace in
 * I18nServiceActivator's per-bundle map. Outside OSGi, static helpers parse XML listed in
 * class-path manifests or resource lists and register plain instances, and getMock builds the same
 * set for a mock service manager.
 */
package com.garvanix.common.i18n.impl;

import com.garvanix.common.SuperException;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.i18n.I18nItem;
import com.garvanix.common.i18n.I18nMultiNamespace;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.i18n.I18nSingleNamespace;
import com.garvanix.common.log.IMLog;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.XMLParseException;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentInstance;

@EasyService(componetfactory = true)
public class I18nServiceImp implements I18nService {
	/**
	 * Shared by all instances and static helpers; getMock and getI18nServiceInJSE assign it before
	 * parsing.
	 */
	@ESRef
	public static transient IEasyObjectXMLTransformer xtf;
	/**
	 * Maps each namespace to its most recently registered service. A get with a null namespace
	 * throws NullPointerException on a ConcurrentHashMap, which getGlobalString guards against.
	 */
	static Map<String, I18nService> globalI18nService = new ConcurrentHashMap<String, I18nService>();

	I18nSingleNamespace curns;

	public I18nSingleNamespace getI18nSingleNamespace() {
		return curns;
	}

	public static I18nServiceImp getMock() {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		I18nServiceImp imp = (I18nServiceImp) esm.getService(I18nService.class, null);
		// Only the first call builds anything; later calls return the service the mock manager
		// already holds.
		if (imp == null) {
			IEasyObjectXMLTransformer xtfmock = (IEasyObjectXMLTransformer) EasyServiceManagerImpMock
					.prepareMock("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl");
			I18nServiceImp.xtf = xtfmock;
			IEasyServiceConfAdmin confAdminMock = (IEasyServiceConfAdmin) EasyServiceManagerImpMock
					.prepareMock("com.garvanix.common.conf.impl.EasyServiceConfAdminImp");
			File i18ndir = new File(confAdminMock.getConfRoot(), "es-i18n");
			String[] fs = i18ndir.list();
			IMLog log = esm.getService(IMLog.class, null);
			if (fs != null) {
				for (String f : fs) {
					if (f.endsWith(".xml")) {
						try {
							URL xml = new File(i18ndir, f).toURL();
							I18nMultiNamespace mn = xtf.parse(xml, I18nMultiNamespace.class);
							// Conf files are loaded before the class-path namespaces so that init
							// can overlay their items.
							I18nServiceActivator.i18nMapInConf.putAll(mn.getI18nNamespaces());
						} catch (Throwable e) {
							log.warn("can not parse i18n xml: " + i18ndir + "/" + f,e);
						}
					}
				}
			}
			URL[] ldurls = classPathRoots(Thread.currentThread().getContextClassLoader());
			for (URL ldurl : ldurls) {
				try {
					// A root ending in /bin/ is widened to its parent so the manifest beside the
					// bin directory is found, e.g. file:/p/bin/ becomes file:/p/bin/../.
					if (ldurl.getFile().endsWith("/bin/")) {
						ldurl = new URL(ldurl.toString() + "../");
					}
					URLClassLoader curl = new URLClassLoader(new URL[] { ldurl });
					// findResource searches only this loader's own URL and not the parent loader,
					// so each manifest belongs to the root being scanned.
					URL murl = curl.findResource("META-INF/MANIFEST.MF");
					if (murl != null) {
						InputStream in = murl.openStream();
						Manifest manifest = new Manifest(in);
						// The es-i18n main attribute is a comma-separated list of resource paths
						// within the same root. Each namespace in each listed file becomes its own
						// initialised instance, registered under a namespace filter.
						String i18nattr = manifest.getMainAttributes().getValue("es-i18n");
						if (i18nattr != null) {
							// load the i18n
							log.info("load i18n: "+i18nattr);
							String[] i18nxmls = i18nattr.split(",");
							for (String i18nxml : i18nxmls) {
								URL i18nurl = curl.findResource(i18nxml);
								try {
									I18nMultiNamespace mn = xtf.parse(i18nurl,
											I18nMultiNamespace.class);
									for (I18nSingleNamespace is : mn.getI18nNamespaces().values()) {
										I18nServiceImp isimp = new I18nServiceImp();
										isimp.init(is);
										esm.registerService(I18nService.class.getName(),
												"(namespace=" + is.getNamespace() + ")", isimp);
									}
								} catch (Throwable e) {
									log.warn("can not parse i18n xml: " + i18nurl,e);
								}
							}
						}
						in.close();

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The result is whichever I18nService the mock manager returns for a null filter, or
			// null if none was registered.
			imp = (I18nServiceImp) esm.getService(I18nService.class, null);
			return imp;
		} else
			return imp;
	}

	/**
	 * The roots of the class path: the loader's URLs, or (when it is not a URLClassLoader, as on JDK 9+) the
	 * places its META-INF/MANIFEST.MF files come from.
	 */
	public static URL[] classPathRoots(ClassLoader ld) {
		if (ld instanceof URLClassLoader) {
			return ((URLClassLoader) ld).getURLs();
		}
		List<URL> rt = new ArrayList<URL>();
		try {
			String mf = "META-INF/MANIFEST.MF";
			Enumeration<URL> ms = ld.getResources(mf);
			while (ms.hasMoreElements()) {
				String u = ms.nextElement().toString();
				// Cutting the resource name off each manifest URL leaves its root, e.g.
				// jar:file:/x/a.jar!/META-INF/MANIFEST.MF becomes jar:file:/x/a.jar!/. Roots
				// without a manifest are not found this way.
				rt.add(new URL(u.substring(0, u.length() - mf.length())));
			}
		} catch (IOException e) {
			// On a read error, the roots gathered so far are still returned.
			e.printStackTrace();
		}
		return rt.toArray(new URL[rt.size()]);
	}

	@Override
	public String getFormattedString(String key, Object[] varValues) {
		return this.getFormattedString(key, varValues, Locale.getDefault());
	}

	@Override
	public String getFormattedString(String key, Object[] varValues, Locale locale) {
		// Requires curns to have been set by init or merge; the default-locale overloads route
		// here.
		return curns.getFormattedString(key, varValues, locale);
	}

	@Override
	public String getString(String key) {
		return this.getString(key, Locale.getDefault());
	}

	@Override
	public String getString(String key, Locale locale) {
		return curns.getString(key, locale);
	}

	@Override
	public String getGlobalFormattedString(String namespace, String key, Object[] varValues) {
		return getGlobalFormattedString(namespace, key, varValues, Locale.getDefault());
	}

	@Override
	public String getGlobalFormattedString(String namespace, String key, Object[] varValues, Locale locale) {
		// Lookup goes through the static map, so any instance answers for every registered
		// namespace; an unknown namespace gives null.
		I18nService is = globalI18nService.get(namespace);
		return is != null ? is.getFormattedString(key, varValues, locale) : null;
	}

	@Override
	public String getGlobalString(String namespace, String key) {
		return getGlobalString(namespace, key, Locale.getDefault());
	}

	/**
	 * common lib load by JVM
	 * 
	 * @param url
	 * @param bundle
	 */
	public static void merge(URL url, Bundle bundle) {
		try {
			// With a bundle, the bundle's namespace set and component list are replaced rather
			// than merged, and one factory component is created per namespace, which initialises
			// through activate. Without a bundle, plain instances get curns directly and replace
			// any global entry. This skips init, so there is no item merge, conf overlay or
			// buildVarItems.
			I18nMultiNamespace mn = xtf.parse(url, I18nMultiNamespace.class);
			// register to i18n service
			if (bundle != null) {
				I18nServiceActivator.i18nNamespaceMap.put(bundle.getBundleId(), mn);
				List<ComponentInstance> list = new ArrayList<ComponentInstance>();
				I18nServiceActivator.i18nComponetServiceMap.put(bundle, list);
				for (Map.Entry<String, I18nSingleNamespace> en : mn.getI18nNamespaces().entrySet()) {
					Dictionary dic = new Hashtable();
					dic.put("register-bundle", bundle.getBundleId());
					dic.put("namespace", en.getKey());
					list.add(I18nServiceActivator.cf.newInstance(dic));
				}
			} else {
				// used in jse
				for (Map.Entry<String, I18nSingleNamespace> en : mn.getI18nNamespaces().entrySet()) {
					I18nServiceImp i18n = new I18nServiceImp();
					i18n.curns = en.getValue();
					globalI18nService.put(en.getKey(), i18n);
				}
			}
		} catch (XMLParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getGlobalString(String namespace, String key, Locale locale) {
		if (namespace == null)
			return null;
		I18nService is = globalI18nService.get(namespace);
		return is != null ? is.getString(key, locale) : null;
	}

	public static void mergeNamespaceItems(I18nSingleNamespace n1, I18nSingleNamespace n2) {
		if (n1 == null || n2 == null)
			return;
		// Identical item maps mean the two namespaces were already merged, since the last step
		// below makes both share one map.
		if (n1.getItems() == n2.getItems())
			return;
		Map<String, I18nItem> mergedItems = n2.getItems();
		// n1 always is the old one

		for (I18nItem i1 : n1.getItems().values()) {
			// Items only in the old namespace are added. For shared keys, the old item's locale
			// entries overwrite the new item's, e.g. old {en:A} and new {en:B, fr:C} give {en:A,
			// fr:C}.
			I18nItem i2 = mergedItems.get(i1.getKey());
			if (i2 == null) {
				mergedItems.put(i1.getKey(), i1);
			}
			else {
				i2.getLocaleDataMap().putAll(i1.getLocaleDataMap());
			}
		}
		n1.setItems(mergedItems);
	}

	protected I18nServiceImp init(I18nSingleNamespace sn) {
		curns = sn;
		//register to global with namespace-based merge => the first distinct one wins
		I18nServiceImp old = (I18nServiceImp) globalI18nService.get(sn.getNamespace());
		// if old not null, always add to old
		if (old != null) {

			mergeNamespaceItems(old.curns, this.curns);
		}
		// Conf items replace same-key items in this namespace and in the old instance's.
		I18nSingleNamespace ic = I18nServiceActivator.i18nMapInConf.get(sn.getNamespace());
		if (ic != null) {
			//1st config will override the default: never changed
			this.curns.getItems().putAll(ic.getItems());
			if (old != null) {
				old.curns.getItems().putAll(ic.getItems());
			}
		}
		curns.buildVarItems(this);
		// The newest instance takes the namespace's global slot and becomes SuperException's i18n
		// source.
		globalI18nService.put(sn.getNamespace(), this);
		SuperException.setI18n(this);
		return this;
	}

	protected void activate(ComponentContext context) {
		Dictionary dic = context.getProperties();
		String namespace = (String) dic.get("namespace");
		Long bundleId = (Long) dic.get("register-bundle");
		// Expects the activator to have stored the bundle's namespace set before creating this
		// component; a missing bundle entry fails here.
		I18nMultiNamespace mn = I18nServiceActivator.i18nNamespaceMap.get(bundleId);

		init(mn.getI18nNamespaces().get(namespace));
	}

	@Override
	public I18nService getI18nService(String namespace) {
		return globalI18nService.get(namespace);
	}

	protected void deactivate(ComponentContext context) {
	}

	public Map<String, I18nService> getGlobalI18nService() {
		return globalI18nService;
	}

	public void setGlobalI18nService(Map<String, I18nService> globalI18nService) {
		// Replaces the static map for every instance and static helper, not just for this one.
		I18nServiceImp.globalI18nService = globalI18nService;
	}

	/**
	 * create or merge i18n xml
	 * 
	 * @param sn
	 */
	public void mergeIntoGlobal(I18nSingleNamespace sn, Bundle bundle) {

		// the global part
		I18nServiceImp is = (I18nServiceImp) globalI18nService.get(sn.getNamespace());
		if (is != null) {
			// only merge into
			for (I18nItem i : sn.getItems().values()) {
				// An existing service only gains the keys it lacks; its current items are left
				// unchanged.
				if (is.curns.getItems().get(i.getKey()) == null)
					is.curns.addItem(i);
			}
		} else {
			// create new
			if (bundle != null) {
				List<ComponentInstance> list = I18nServiceActivator.i18nComponetServiceMap.get(bundle);
				I18nMultiNamespace im = I18nServiceActivator.i18nNamespaceMap.get(bundle.getBundleId());
				// A missing component list also resets the bundle's namespace set to a fresh one.
				if (list == null) {
					list = new ArrayList<ComponentInstance>();
					I18nServiceActivator.i18nComponetServiceMap.put(bundle, list);
					im = new I18nMultiNamespace();
					I18nServiceActivator.i18nNamespaceMap.put(bundle.getBundleId(), im);
				}
				// The namespace is stored before the component is created, because the component's
				// activate looks it up there.
				im.getI18nNamespaces().put(sn.getNamespace(), sn);

				Dictionary dic = new Hashtable();
				dic.put("register-bundle", bundle.getBundleId());
				dic.put("namespace", sn.getNamespace());
				ComponentInstance ci = I18nServiceActivator.cf.newInstance(dic);
				list.add(ci);
				is = (I18nServiceImp) ci.getInstance();
			} else {
				// Without a bundle, the instance is registered without init.
				I18nServiceImp i18n = new I18nServiceImp();
				i18n.curns = sn;
				globalI18nService.put(sn.getNamespace(), i18n);
				is = i18n;
			}
		}
	}

	/**
	 * for jse app to get one global i18n service
	 * 
	 * @return
	 * @throws IOException
	 */
	public static I18nService getI18nServiceInJSE(String curNamespace, IEasyObjectXMLTransformer xtf)
			throws IOException {
		if (globalI18nService.isEmpty()) {
			// Loading happens only while the global map is empty; a namespace that is still absent
			// afterwards gives null.
			getI18nServiceInJSE(xtf);
		}
		return globalI18nService.get(curNamespace);
	}

	/**
	 * for jse app to get one global i18n service
	 * 
	 * @return
	 * @throws IOException
	 */
	public static I18nService getI18nServiceInJSE(IEasyObjectXMLTransformer xtf) throws IOException {
		// xtf is replaced on every call, even when nothing is loaded.
		I18nServiceImp.xtf = xtf;
		if (globalI18nService.isEmpty()) {
			// Each jseI18nlist.txt on the context class loader lists one resource path per line;
			// paths that do not resolve are skipped.
			Enumeration<URL> seeds = Thread.currentThread().getContextClassLoader().getResources("jseI18nlist.txt");
			while (seeds != null && seeds.hasMoreElements()) {
				URL seed = seeds.nextElement();
				BufferedReader reader = new BufferedReader(new InputStreamReader(seed.openStream()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					URL url = Thread.currentThread().getContextClassLoader().getResource(line);
					if (url != null) {
						merge(url, null);
					}
				}
			}
		}
		if (!globalI18nService.isEmpty()) {
			// ConcurrentHashMap has no defined iteration order, so which namespace's service is
			// returned is not fixed.
			return globalI18nService.entrySet().iterator().next().getValue();
		} else {
			return null;
		}
	}

	@Override
	public String getGlobalSentence(String namespace, String sentence) {
		return getGlobalSentence(namespace, sentence, Locale.getDefault());
	}

	@Override
	public String getGlobalSentence(String namespace, String sentence, Locale locale) {
		I18nService is = globalI18nService.get(namespace);
		return is != null ? is.getSentence(sentence, locale) : null;
	}

	@Override
	public String getSentence(String sentence) {
		return getSentence(sentence, Locale.getDefault());
	}

	@Override
	public String getSentence(String sentence, Locale locale) {
		// Words are joined with the $$word-space string of the general namespace for this locale,
		// which is null if that namespace is not registered.
		return curns.getSentence(sentence, getGlobalString("com.garvanix.common.i18n.general", "$$word-space", locale),
				locale);
	}

	@Override
	public Set<String> getKeys() {
		// Returns the key set of the current namespace's items, with the same requirement on
		// curns.
		return curns.getItems().keySet();
	}

	

}
