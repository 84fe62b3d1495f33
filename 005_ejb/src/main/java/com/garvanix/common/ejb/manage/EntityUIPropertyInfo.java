/*
 * Holds the UI rules for one entity property: length and value bounds, a regex with its hint,
 * display order, converter name, format, required and read-only flags, a repeat limit, a MIME
 * type, plugin settings and i18n text. shadowBy copies these from an EntityUIProperty annotation
 * as plain text. The parsed forms (formatedMinValue, formatedMaxValue, formatedRegex,
 * formatedConverter) and the linked EntityProperty come only through setters, and their getters
 * carry @XMLIgnore. Every value has an annotation-style accessor such as minlen() and a bean
 * getter, and both read the same field. Instances sort by order through compareTo.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.convert.IConverter;
import com.garvanix.common.ejb.relation.EntityProperty;
import com.garvanix.common.i18n.I18nItem;

import java.util.regex.Pattern;

public class EntityUIPropertyInfo implements Comparable {
	/**
	 * -1 for the bounds and the repeat limit, and empty strings for the text values, are what
	 * stays when neither shadowBy nor a setter supplies a value.
	 */
	int minlen = -1;
	int maxlen = -1;
	String minvalue = "";
	String maxvalue = "";
	String regex = "";
	String regexHint = "";
	int order = 0;
	String converter = "";
	String name = "";
	String format = "";
	boolean required = false;
	boolean readOnly = false;
	int maxRepeat = -1;
	String mimeType = "";
	/**
	 * Starts as an empty plugin, so getPlugin is non-null unless setPlugin(null) is called.
	 */
	EntityUIPropertyPluginInfo plugin = new EntityUIPropertyPluginInfo();
	/**
	 * Stays null unless the annotation carries an i18n entry that has items, or setI18n is called.
	 */
	I18nItem i18n;

	@XMLIgnore
	public Object getFormatedMaxValue() {
		return formatedMaxValue;
	}

	public void setFormatedMaxValue(Object formatedMaxValue) {
		this.formatedMaxValue = formatedMaxValue;
	}

	@XMLIgnore
	public Object getFormatedMinValue() {
		return formatedMinValue;
	}

	public void setFormatedMinValue(Object formatedMinValue) {
		this.formatedMinValue = formatedMinValue;
	}

	@XMLIgnore
	public Pattern getFormatedRegex() {
		return formatedRegex;
	}

	public void setFormatedRegex(Pattern formatedRegex) {
		this.formatedRegex = formatedRegex;
	}

	/**
	 * The parsed counterparts of minvalue, maxvalue, regex and converter. They are null until a
	 * caller sets them, and shadowBy never touches them, so they must be refreshed by hand when
	 * the text forms change.
	 */
	Object formatedMaxValue;
	Object formatedMinValue;
	Pattern formatedRegex;
	IConverter formatedConverter;
	EntityProperty entityProperty;

	/**
	 * Leaves every field at its default, with name empty and i18n null.
	 */
	public EntityUIPropertyInfo() {

	}

	/**
	 * @param property
	 */
	public EntityUIPropertyInfo(EntityUIProperty property) {
		shadowBy(property);
	}

	/**
	 * Overwrites every annotation-backed field and returns this for chaining. name, entityProperty
	 * and the formated fields are left as they were. i18n is only assigned when the annotation has
	 * one, so an earlier i18n value survives a second call whose annotation has none.
	 */
	public EntityUIPropertyInfo shadowBy(EntityUIProperty property) {
		this.minlen = property.minlen();
		this.maxlen = property.maxlen();
		this.minvalue = property.minvalue();
		this.maxvalue = property.maxvalue();
		this.regex = property.regex();
		this.regexHint = property.regexHint();
		this.order = property.order();
		this.format = property.formt();
		this.readOnly = property.readOnly();
		this.maxRepeat = property.maxRepeat();
		this.mimeType = property.mimeType();
		this.required = property.required();
		// A new plugin object built from the annotation replaces the old one rather than being
		// merged into it.
		this.plugin = new EntityUIPropertyPluginInfo(property.plugin());
		converter = property.converter();
		// Only the first i18n entry is used. The length check comes before indexing [0], so an
		// empty array is skipped instead of throwing, and an entry with no items is ignored too.
		if (property.i18n().length > 0 && property.i18n()[0].items().length > 0) {
			i18n = new I18nItem(property.i18n()[0]);
		}
		return this;
	}

	public int minlen() {
		return minlen;
	}

	public int maxlen() {
		return maxlen;
	}

	public String minvalue() {
		return minvalue;
	}

	public String maxvalue() {
		return maxvalue;
	}

	public String regex() {
		return regex;
	}

	/**
	 * @return the maxlen
	 */
	public int getMaxlen() {
		return maxlen;
	}

	/**
	 * @param maxlen
	 *            the maxlen to set
	 */
	public void setMaxlen(int maxlen) {
		this.maxlen = maxlen;
	}

	/**
	 * @return the maxvalue
	 */
	public String getMaxvalue() {
		return maxvalue;
	}

	/**
	 * @param maxvalue
	 *            the maxvalue to set
	 */
	public void setMaxvalue(String maxvalue) {
		this.maxvalue = maxvalue;
	}

	/**
	 * @return the minlen
	 */
	public int getMinlen() {
		return minlen;
	}

	/**
	 * @param minlen
	 *            the minlen to set
	 */
	public void setMinlen(int minlen) {
		this.minlen = minlen;
	}

	/**
	 * @return the minvalue
	 */
	public String getMinvalue() {
		return minvalue;
	}

	/**
	 * @param minvalue
	 *            the minvalue to set
	 */
	public void setMinvalue(String minvalue) {
		this.minvalue = minvalue;
	}

	/**
	 * @return the regex
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * @param regex
	 *            the regex to set
	 */
	public void setRegex(String regex) {
		this.regex = regex;
	}

	public int order() {
		return order;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Orders by the order field, ascending. Any argument that is not an EntityUIPropertyInfo
		// throws, including null, since null fails instanceof and gives "can not compare with
		// null". Equal orders return 0, so a stable sort keeps their existing sequence.
		if (o instanceof EntityUIPropertyInfo) {
			int od = ((EntityUIPropertyInfo) o).order;
			// Comparing rather than subtracting avoids int overflow. For example, order
			// Integer.MIN_VALUE against 1 gives -1 here, whereas MIN_VALUE - 1 would wrap to a
			// positive number.
			return order == od ? 0 : (order > od ? 1 : -1);
		} else {
			throw new RuntimeException("can not compare with " + o);
		}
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
	 * @return the format
	 */
	public String format() {
		return format;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return the required
	 */
	public boolean required() {
		return required;
	}

	/**
	 * @return the required
	 */
	public boolean getRequired() {
		return required;
	}

	/**
	 * @param required
	 *            the required to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean readOnly() {
		return readOnly;
	}

	@XMLIgnore
	public EntityProperty getEntityProperty() {
		return entityProperty;
	}

	public void setEntityProperty(EntityProperty entityProperty) {
		this.entityProperty = entityProperty;
	}

	public int getMaxRepeat() {
		return maxRepeat;
	}

	public void setMaxRepeat(int maxRepeat) {
		this.maxRepeat = maxRepeat;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the plugin
	 */
	public EntityUIPropertyPluginInfo getPlugin() {
		return plugin;
	}

	/**
	 * @param plugin
	 *            the plugin to set
	 */
	public void setPlugin(EntityUIPropertyPluginInfo plugin) {
		this.plugin = plugin;
	}

	public I18nItem getI18n() {
		return i18n;
	}

	/**
	 * @param i18n
	 */
	public void setI18n(I18nItem i18n) {
		this.i18n = i18n;
	}

	public String converter() {
		return converter;
	}

	public String getConverter() {
		return converter;
	}

	/**
	 * @param converter
	 *            the converter to set
	 */
	public void setConverter(String converter) {
		this.converter = converter;
	}

	/**
	 * @return the formatedConverter
	 */
	@XMLIgnore
	public IConverter getFormatedConverter() {
		return formatedConverter;
	}

	/**
	 * @param formatedConverter
	 *            the formatedConverter to set
	 */
	public void setFormatedConverter(IConverter formatedConverter) {
		this.formatedConverter = formatedConverter;
	}

	/**
	 * @return the regexHint
	 */
	public String getRegexHint() {
		return regexHint;
	}

	/**
	 * @param regexHint
	 *            the regexHint to set
	 */
	public void setRegexHint(String regexHint) {
		this.regexHint = regexHint;
	}

}
