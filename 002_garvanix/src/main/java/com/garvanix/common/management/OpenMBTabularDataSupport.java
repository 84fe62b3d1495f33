/*
 * Copies an open-MBean table into serialisable form: the table type's name, description and index
 * column names, plus each row converted to an OpenMBCompositeData, which copies nested values
 * recursively.
 */
package com.garvanix.common.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * A serialisable copy of an open-MBean table (such as the system properties of the Runtime MXBean): its type, index
 * names and rows.
 */
public class OpenMBTabularDataSupport implements Serializable {
	private static final long serialVersionUID = 1L;
	String typeName;
	String description;
	List<String> indexNames = new ArrayList<String>();
	List<OpenMBCompositeData> rows = new ArrayList<OpenMBCompositeData>();

	public static OpenMBTabularDataSupport getInstance(TabularData data) {
		OpenMBTabularDataSupport rt = new OpenMBTabularDataSupport();
		rt.typeName = data.getTabularType().getTypeName();
		rt.description = data.getTabularType().getDescription();
		rt.indexNames.addAll(data.getTabularType().getIndexNames());
		// Every row of a TabularData is a CompositeData, so the cast holds. Rows are kept in
		// whatever order data.values() yields them.
		for (Object row : data.values()) {
			rt.rows.add(OpenMBCompositeData.getInstance((CompositeData) row));
		}
		return rt;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getIndexNames() {
		return indexNames;
	}

	public List<OpenMBCompositeData> getRows() {
		return rows;
	}
}
