/*
 * A plain mutable bean with one field per mapping setting. Its getters and setters only read and
 * write those fields, with no validation, defaulting or merging beyond the field initializers.
 */
package com.garvanix.common.xml;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.ExportCompressType;
import com.garvanix.common.annotations.xml.FieldStyleType;

/**
 * The runtime form of {@link com.garvanix.common.annotations.xml.XMLMapping}: how one object (the root of a
 * document, a property or a parameter) is mapped to XML.
 */
public class XMLMappingInfo {
	String tag;
	String childTag;
	String keyTag;
	String valueTag;
	Class<?>[] itemTypes;
	/**
	 * The three style settings start as INHERIT rather than null, so a bean made with the
	 * no-argument constructor holds INHERIT for each style until a setter changes it.
	 */
	CollectionStyleType collectionStyle = CollectionStyleType.INHERIT;
	FieldStyleType fieldStyle = FieldStyleType.INHERIT;
	ExportCompressType exportCompressType = ExportCompressType.INHERIT;
	String childSimpleObjValueAttr;
	String[] orderedProperties;

	public XMLMappingInfo() {
	}

	/**
	 * Sets six of the ten fields: valueTag, itemTypes and orderedProperties stay null, and
	 * exportCompressType stays INHERIT. A null style argument replaces the INHERIT default with
	 * null.
	 */
	public XMLMappingInfo(String tag, String childTag, String keyTag, CollectionStyleType collectionStyle,
			FieldStyleType fieldStyle, String childSimpleObjValueAttr) {
		this.tag = tag;
		this.childTag = childTag;
		this.keyTag = keyTag;
		this.collectionStyle = collectionStyle;
		this.fieldStyle = fieldStyle;
		this.childSimpleObjValueAttr = childSimpleObjValueAttr;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getChildTag() {
		return childTag;
	}

	public void setChildTag(String childTag) {
		this.childTag = childTag;
	}

	public String getKeyTag() {
		return keyTag;
	}

	public void setKeyTag(String keyTag) {
		this.keyTag = keyTag;
	}

	public String getValueTag() {
		return valueTag;
	}

	public void setValueTag(String valueTag) {
		this.valueTag = valueTag;
	}

	public Class<?>[] getItemTypes() {
		return itemTypes;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later writes to that array show through
	 * getItemTypes.
	 */
	public void setItemTypes(Class<?>[] itemTypes) {
		this.itemTypes = itemTypes;
	}

	public CollectionStyleType getCollectionStyle() {
		return collectionStyle;
	}

	public void setCollectionStyle(CollectionStyleType collectionStyle) {
		this.collectionStyle = collectionStyle;
	}

	public FieldStyleType getFieldStyle() {
		return fieldStyle;
	}

	public void setFieldStyle(FieldStyleType fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	public ExportCompressType getExportCompressType() {
		return exportCompressType;
	}

	public void setExportCompressType(ExportCompressType exportCompressType) {
		this.exportCompressType = exportCompressType;
	}

	public String getChildSimpleObjValueAttr() {
		return childSimpleObjValueAttr;
	}

	public void setChildSimpleObjValueAttr(String childSimpleObjValueAttr) {
		this.childSimpleObjValueAttr = childSimpleObjValueAttr;
	}

	public String[] getOrderedProperties() {
		return orderedProperties;
	}

	/**
	 * Stores the given array by reference, like setItemTypes, so the order read back is whatever
	 * the caller's array holds at that moment.
	 */
	public void setOrderedProperties(String[] orderedProperties) {
		this.orderedProperties = orderedProperties;
	}
}
