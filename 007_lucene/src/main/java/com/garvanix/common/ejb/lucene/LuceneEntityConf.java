/*
 * Holds the Lucene settings of one entity (a query SQL, a stop-word file and its field mappings)
 * and is filled from XML through the annotations on its getters. The strings start empty and the
 * list starts empty, so none starts out null.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

public class LuceneEntityConf {
 
	String querySql = "";
	String stopWordFile = "";
	List<FieldMapping> fields = new ArrayList<FieldMapping>();
	String configRoot = "";

	/**
	 * 最上面的branch或root
	 */
	@XMLIgnore
	public String getConfigRoot() {
		return configRoot;
	}

	public void setConfigRoot(String configRoot) {
		this.configRoot = configRoot;
	}

	public String getQuerySql() {
		return querySql;
	}
	public void setQuerySql(String querySql) {
		this.querySql = querySql;
	}
	public String getStopWordFile() {
		return stopWordFile;
	}
	public void setStopWordFile(String stopWordFile) {
		this.stopWordFile = stopWordFile;
	}
	/**
	 * The mappings are written flat, with each one as a child element tagged "filed".
	 */
	@XMLMapping(collectionStyle = CollectionStyleType.FLAT, childTag = "filed")
	public List<FieldMapping> getFields() {
		return fields;
	}
	public void setFields(List<FieldMapping> fields) {
		this.fields = fields;
	}
}
