/*
 * Maps namespace names to their single-namespace tables. XML mapping writes each table as a
 * singleNamespace element keyed by namespace.
 */
package com.garvanix.common.i18n;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.HashMap;
import java.util.Map;

public class I18nMultiNamespace{
	Map<String,I18nSingleNamespace> i18nNamespaces=new HashMap<String,I18nSingleNamespace>();

	@XMLMapping(tag="namespaceList",childTag="singleNamespace",keyTag="namespace")
	public Map<String,I18nSingleNamespace> getI18nNamespaces() {
		return i18nNamespaces;
	}

	public void setI18nNamespaces(Map<String,I18nSingleNamespace> _i18nNamespaces) {
		this.i18nNamespaces = _i18nNamespaces;
	}

}
