/*
 * Serves localized strings to pages as a Map. get looks up a key in the current namespace for the
 * request's locale, and put on the key "namespace" switches that namespace.
 */
package com.garvanix.common.servlet.jsf.util;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.i18n.I18nService;

import java.util.Locale;

@EasyService(beanFactory = Object.class)
public class JsfI18nBean extends NotImplementedMap<String, String> {

	@ESRef
	I18nService i18nService;
	String namespace;

	public JsfI18nBean() {

	}

	public JsfI18nBean(String namespace) {
		this.namespace = namespace;
	}

	public boolean containsKey(Object key) {
		return true;
	}

	public String get(Object key) {
		String k = (String) key;
		// Keys starting with "$" are read from the general bundle and ignore the namespace.
		if (k.startsWith("$")) {
			return i18nService.getI18nService("com.garvanix.common.i18n.general")
					.getString(k, getLocale());
		}
		String rt = i18nService.getGlobalString(namespace, k, getLocale());
		if (rt == null) {
			// Fallback split at the last dot: "user.name" looks up key "name" in namespace "user".
			// A leading dot (dot == 0) is not split.
			int dot = k.lastIndexOf('.');
			if (dot > 0) {
				String n = k.substring(0, dot);
				String sk = k.substring(dot + 1);
				rt = i18nService.getGlobalString(n, sk, getLocale());
			}
		}

		// A missing text shows the key itself instead of null.
		return rt == null ? k : rt;
	}

	public String put(String key, String value) {
		// Only "namespace" is accepted; other keys go to the base put, which throws.
		if ("namespace".equals(key)) {
			String old = this.namespace;
			this.namespace = value;
			return old;
		} else
			return super.put(key, value);
	}

	/**
	 * Falls back to the JVM default when there is no request or the request has no locale.
	 */
	private Locale getLocale() {
		IRequest req = RequestContext.getRequest();
		if (req == null) {
			return Locale.getDefault();
		} else
			return req.getLocale() == null ? Locale.getDefault() : req
					.getLocale();
	}

	public boolean isEmpty() {
		return false;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

}
