/*
 * Holds the presentation metadata of one entity: which properties to search, summarize and show in
 * detail, property groups, sort order, translations, a plugin and a validator. It is filled either
 * from an EntityUI annotation through shadowBy or property by property through the setters, which
 * the XMLMapping annotations expose for XML binding. groupMap is a by-name index over groups.
 * shadowBy fills both together, but after setGroups, buildGroupMap must be called for lookups by
 * name to see the new groups. Lowercase accessors such as searchPoints() return the same arrays as
 * the get methods.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.ejb.ui.EditStyleType;
import com.garvanix.common.annotations.ejb.ui.EntityUI;
import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyGroup;
import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.i18n.I18nItem;

import java.util.HashMap;
import java.util.Map;

@XMLMapping(orderedProperties = { "name", "shortDescription", "i18ns",
		"searchPoints", "summaryPoints", "summaryPointWidths", "groups",
		"propertyInfoMap", "plugin", "sortPoints", "customersFields",
		"validator" })
public class EntityUIInfo {

	// Arrays default to empty, so callers can iterate them before any data is loaded, as long as
	// no setter has passed null.
	String name = "";
	String group = "basic";
	String[] searchPoints = new String[] {};
	String[] summaryPoints = new String[] {};
	String[] summaryPointWidths = new String[] {};
	String[] detailPoints = new String[] {};
	String[] customersFields = new String[] {};

	String shortDescription = "name";

	// shadowBy writes into this object rather than replacing it, so a Validator passed to
	// setValidator is changed by a later shadowBy.
	Validator validator = new Validator();

	public Validator getValidator() {
		return this.validator;
	}

	public void setValidator(final Validator validator) {
		this.validator = validator;
	}

	EntityUIPropertyGroupInfo[] groups = new EntityUIPropertyGroupInfo[] {};

	// Not written to XML, since its getter is XMLIgnore; it is rebuilt from groups by
	// buildGroupMap or shadowBy.
	Map<String, EntityUIPropertyGroupInfo> groupMap = new HashMap<String, EntityUIPropertyGroupInfo>();

	Map<String, EntityUIPropertyInfo> propertyInfoMap = new HashMap<String, EntityUIPropertyInfo>();

	Map<String, EditStyleType> relationEditStyleMap = new HashMap<String, EditStyleType>();

	EntityInfo entityInfo;

	SortFieldInfo[] sortPoints = new SortFieldInfo[] {};

	I18nItem[] i18ns = new I18nItem[] {};

	EntityUIPropertyPluginInfo plugin = new EntityUIPropertyPluginInfo();

	public EntityUIInfo() {
	}

	public EntityUIInfo(final EntityUI ui) {
		this.shadowBy(ui);
	}

	public I18nItem[] getI18ns() {
		return this.i18ns;
	}

	public void setI18ns(final I18nItem[] i18ns) {
		this.i18ns = i18ns;
	}

	public EntityUIPropertyPluginInfo getPlugin() {
		return this.plugin;
	}

	public void setPlugin(final EntityUIPropertyPluginInfo plugin) {
		this.plugin = plugin;
	}

	public String[] searchPoints() {
		return this.searchPoints;
	}

	public String[] summaryPoints() {
		return this.summaryPoints;
	}

	public String[] summaryPointWidths() {
		return this.summaryPointWidths;
	}

	public String[] customersFields() {
		return this.customersFields;
	}

	public String[] detailPoints() {
		return this.detailPoints;
	}

	public String shortDescription() {
		return this.shortDescription;
	}

	public Validator validator() {
		return this.validator;
	}

	// Copies the annotation over the current values. Group, search, summary, width and custom
	// fields, short description, groups and plugin are always replaced, while sort points and
	// translations are replaced only when the annotation lists some. name and detailPoints are not
	// touched.
	public void shadowBy(final EntityUI ui) {

		this.group = ui.group();
		this.searchPoints = ui.searchPoints();
		this.summaryPoints = ui.summaryPoints();
		this.summaryPointWidths = ui.summaryPointsWidth();

		this.customersFields = ui.customersFields();

		if (ui.validator() != null) {
			this.validator.location = ui.validator().location();
			this.validator.type = ui.validator().type();
			this.validator.target = ui.validator().target();
		}

		this.shortDescription = ui.shortDescription();

		// groupMap is only added to here, not cleared, so names of groups from earlier loads stay
		// reachable; with duplicate names, both groups are in the array but the map keeps the last
		// one.
		this.groups = new EntityUIPropertyGroupInfo[ui.groups().length];
		int i = 0;
		for (EntityUIPropertyGroup group : ui.groups()) {
			EntityUIPropertyGroupInfo gui = new EntityUIPropertyGroupInfo(group);
			this.groups[i] = gui;
			this.groupMap.put(group.name(), gui);
			i++;
		}

		if (ui.sortPoints().length > 0) {
			this.sortPoints = new SortFieldInfo[ui.sortPoints().length];
			for (int si = 0; si < this.sortPoints.length; si++) {
				// Each sort point records its position; for example, the second one gets 1.
				this.sortPoints[si] = new SortFieldInfo(ui.sortPoints()[si],
						si);
			}
		}

		if (ui.i18ns().length != 0) {
			this.i18ns = new I18nItem[ui.i18ns().length];
			for (int i1 = 0; i1 < ui.i18ns().length; i1++) {
				this.i18ns[i1] = new I18nItem((ui.i18ns()[i1]));
			}
		}
		this.plugin = new EntityUIPropertyPluginInfo(ui.plugin());
	}

	public String[] getDetailPoints() {
		return this.detailPoints;
	}

	public void setDetailPoints(final String[] editPoints) {
		this.detailPoints = editPoints;
	}

	public String[] getSearchPoints() {
		return this.searchPoints;
	}

	public void setSearchPoints(final String[] searchPoints) {
		this.searchPoints = searchPoints;
	}

	public String getShortDescription() {
		return this.shortDescription;
	}

	public void setShortDescription(final String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String[] getSummaryPoints() {
		return this.summaryPoints;
	}

	public void setSummaryPoints(final String[] summaryPoints) {
		this.summaryPoints = summaryPoints;
	}

	@XMLMapping(childTag = "propertyInfo", keyTag = "name")
	public Map<String, EntityUIPropertyInfo> getPropertyInfoMap() {
		return this.propertyInfoMap;
	}

	public void setPropertyInfoMap(
			final Map<String, EntityUIPropertyInfo> propertyInfoMap) {
		this.propertyInfoMap = propertyInfoMap;
	}

	// Returns null for a property with no entry.
	public EntityUIPropertyInfo getEntityUIPropertyInfo(final String property) {
		return this.propertyInfoMap.get(property);
	}

	@XMLIgnore
	public EntityInfo getEntityInfo() {
		return this.entityInfo;
	}

	public void setEntityInfo(final EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
	}

	public String getGroup() {
		return this.group;
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	// Adds without clearing, so call it after setGroups or an XML load; a repeated name keeps the
	// later group.
	public void buildGroupMap() {
		for (EntityUIPropertyGroupInfo group : this.groups) {
			this.groupMap.put(group.name(), group);
		}
	}

	@XMLIgnore
	public Map<String, EntityUIPropertyGroupInfo> getGroupMap() {
		return this.groupMap;
	}

	public void setGroupMap(
			final Map<String, EntityUIPropertyGroupInfo> groupMap) {
		this.groupMap = groupMap;
	}

	@XMLMapping(childTag = "group")
	public EntityUIPropertyGroupInfo[] getGroups() {
		return this.groups;
	}

	public Map<String, EditStyleType> getRelationEditStyleMap() {
		return this.relationEditStyleMap;
	}

	public void setRelationEditStyleMap(
			final Map<String, EditStyleType> relationEditStyleMap) {
		this.relationEditStyleMap = relationEditStyleMap;
	}

	// Same array as getSortPoints.
	public SortFieldInfo[] sortPoints() {
		return this.sortPoints;
	}

	public SortFieldInfo[] getSortPoints() {
		return this.sortPoints;
	}

	public void setSortPoints(final SortFieldInfo[] sortPoints) {
		this.sortPoints = sortPoints;
	}

	public void setGroups(final EntityUIPropertyGroupInfo[] groups) {
		this.groups = groups;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String[] getSummaryPointWidths() {
		return this.summaryPointWidths;
	}

	public void setSummaryPointWidths(final String[] summaryPointWidths) {
		this.summaryPointWidths = summaryPointWidths;
	}

	public String[] getCustomersFields() {
		return this.customersFields;
	}

	public void setCustomersFields(final String[] customersFields) {
		this.customersFields = customersFields;
	}

}
