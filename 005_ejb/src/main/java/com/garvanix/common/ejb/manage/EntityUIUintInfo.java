/*
 * Gathers the EntityUIInfo objects of one unit under the unit's name, for XML mapping with the
 * class-level settings shown (full export, fields as attributes).
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.xml.ExportCompressType;
import com.garvanix.common.annotations.xml.FieldStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.LinkedHashMap;
import java.util.Map;

@XMLMapping(exportCompressType = ExportCompressType.FULL, fieldStyle = FieldStyleType.ATTR)
public class EntityUIUintInfo {
	protected String unit;
	/**
	 * The LinkedHashMap keeps entries in insertion order, so output follows the order they were
	 * added. setUiInfos swaps in the caller's map, which may order them differently.
	 */
	protected Map<String, EntityUIInfo> uiInfos = new LinkedHashMap<String, EntityUIInfo>();

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit
	 *            the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * @return the uiInfos
	 */
	@XMLMapping(childTag = "entityUIInfo", keyTag = "name")
	public Map<String, EntityUIInfo> getUiInfos() {
		return uiInfos;
	}

	/**
	 * @param uiInfos
	 *            the uiInfos to set
	 */
	public void setUiInfos(Map<String, EntityUIInfo> uiInfos) {
		this.uiInfos = uiInfos;
	}

}
