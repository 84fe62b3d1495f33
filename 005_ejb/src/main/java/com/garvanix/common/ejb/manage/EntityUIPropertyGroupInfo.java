/*
 * Describes one named group of entity properties plus its translated title, built from an
 * EntityUIPropertyGroup annotation or through setters. The annotation constructor and setName
 * derive the translation key as $group/ followed by the name, for example $group/basic. setI18n
 * replaces the item without adjusting its key.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyGroup;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nItem;
import com.garvanix.common.i18n.I18nLocale;
import com.garvanix.common.i18n.I18nLocaleData;

public class EntityUIPropertyGroupInfo {

	String name;

	String[] properties = new String[] {};

	I18nItem i18n = new I18nItem();

	public EntityUIPropertyGroupInfo() {
	}

	public EntityUIPropertyGroupInfo(final String name) {
		this.name = name;
	}

	public EntityUIPropertyGroupInfo(final EntityUIPropertyGroup group) {

		this.name = group.name();
		this.properties = group.properties();

		I18n i = group.i18n();

		this.i18n.setDefaultLang(i.defaultLang());
		this.i18n.setKey("$group/" + this.name);
		// One locale entry per language; a repeated language keeps the later value.
		for (I18nLocale il : i.items()) {
			this.i18n.getLocaleDataMap().put(il.lang(),
					new I18nLocaleData(il.lang(), il.value()));
		}
	}

	public String name() {
		return this.name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
		this.i18n.setKey("$group/" + this.name);
	}

	public String[] properties() {
		return this.properties;
	}

	public String[] getProperties() {
		return this.properties;
	}

	public void setProperties(final String[] properties) {
		this.properties = properties;
	}

	public I18nItem getI18n() {
		return this.i18n;
	}

	public void setI18n(final I18nItem i18n) {
		this.i18n = i18n;
	}

}
