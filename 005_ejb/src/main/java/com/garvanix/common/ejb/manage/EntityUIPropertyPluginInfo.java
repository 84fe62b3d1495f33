/*
 * Describes the plugin attached to a UI property: a name, a type and named PropertyInfo entries,
 * plus a cache of each entry's evaluated value. shadowBy fills these from an
 * EntityUIPropertyPlugin annotation and then calls format, which rebuilds the cache from pi.eval()
 * for every entry. getFormatedValue and getFormatedPropperties read that cache. setProperties does
 * not call format, so the cache keeps its old values until format runs again.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyPlugin;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.es.PropertyInfo;

import java.util.HashMap;
import java.util.Map;

public class EntityUIPropertyPluginInfo {
	String name = "";
	String type = "";
	/**
	 * Keyed by PropertyInfo.name(); a later entry with the same name replaces the earlier one.
	 */
	Map<String, PropertyInfo> properties = new HashMap<String, PropertyInfo>();
	Map<String, Object> formatedPropperties = new HashMap<String, Object>();

	public EntityUIPropertyPluginInfo() {

	}

	/**
	 * @param plugin
	 */
	public EntityUIPropertyPluginInfo(EntityUIPropertyPlugin plugin) {
		shadowBy(plugin);
	}

	/**
	 * Adds to the existing map without clearing it, so entries from earlier calls remain unless
	 * the annotation reuses their names.
	 */
	public EntityUIPropertyPluginInfo shadowBy(EntityUIPropertyPlugin plugin) {
		name = plugin.name();
		type = plugin.type();
		for (Property property : plugin.properties()) {
			PropertyInfo pi = new PropertyInfo(property);
			properties.put(pi.name(), pi);
		}
		format();
		return this;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the properties
	 */
	@XMLMapping(keyTag = "name", childTag = "PropertyInfo")
	public Map<String, PropertyInfo> getProperties() {
		return properties;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Map<String, PropertyInfo> properties) {
		this.properties = properties;
	}

	public void format() {
		// Clearing first stops properties that were removed from leaving stale evaluated values
		// behind.
		formatedPropperties.clear();
		for (PropertyInfo pi : properties.values()) {
			formatedPropperties.put(pi.name(), pi.eval());
		}
	}

	/**
	 * Returns null both for an unknown key and for a property whose eval() gave null, since
	 * HashMap stores null values.
	 */
	@XMLIgnore
	public Object getFormatedValue(String key) {
		return formatedPropperties.get(key);
	}

	@XMLIgnore
	public Map<String, Object> getFormatedPropperties() {
		return formatedPropperties;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
}
