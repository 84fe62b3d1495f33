/*
 * Looks up texts by namespace and key through the i18n service in the default locale, falling back
 * to the key, and loads and caches images from the class path.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.ui.IUIImage;
import com.garvanix.common.ui.IUIResourceManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Texts from the global i18n namespaces (menu texts from {@link #MENU_NAMESPACE}); images from the class path at
 * <code>images/&lt;namespace&gt;/&lt;key&gt;.png</code>.
 */
public class UIResourceManager implements IUIResourceManager {
	public static final String MENU_NAMESPACE = "com.garvanix.common.ui.menu";

	protected I18nService i18nService;
	/**
	 * Keyed by resource path; a missing image is cached as null, so its lookup runs only once.
	 */
	protected Map<String, IUIImage> images = new HashMap<String, IUIImage>();

	public UIResourceManager(I18nService i18nService) {
		this.i18nService = i18nService;
	}

	public I18nService getI18nService() {
		return i18nService;
	}

	public String i18n(String namespace, String key) {
		String s = i18nService == null ? null : i18nService.getGlobalString(namespace, key, Locale.getDefault());
		if (s != null) {
			return s;
		}
		// Fallback: the key itself, or when the key is empty the namespace after its last dot,
		// e.g. a.b.menu gives menu.
		return key.length() > 0 ? key : namespace.substring(namespace.lastIndexOf('.') + 1);
	}

	/**
	 * Synchronized because the cache is a plain HashMap.
	 */
	public synchronized IUIImage i18nIUIImage(String namespace, String key) {
		String path = "images/" + namespace + "/" + key + ".png";
		if (!images.containsKey(path)) {
			// The context class loader is tried first, then this class's own loader.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			URL url = cl == null ? null : cl.getResource(path);
			if (url == null) {
				url = UIResourceManager.class.getClassLoader().getResource(path);
			}
			images.put(path, url == null ? null : new SwingImage(url));
		}
		return images.get(path);
	}

	public String menuI18n(String key) {
		return i18n(MENU_NAMESPACE, key);
	}

	public IUIImage menuI18nIUIImage(String key) {
		return i18nIUIImage(MENU_NAMESPACE, key);
	}
}
