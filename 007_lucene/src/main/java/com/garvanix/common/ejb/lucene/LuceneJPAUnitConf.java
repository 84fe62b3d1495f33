/*
 * Per-unit settings: entity class names mapped to their LuceneEntityConf, plus a DataSource set
 * through its setter.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.xml.MapEntry;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class LuceneJPAUnitConf {
	Map<String,LuceneEntityConf> entityLuceneConfig = new HashMap<String,LuceneEntityConf>();
	DataSource dataSource=null;
	
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Each entry is an "entity" element with its key under "class" and its value under "mapping".
	 */
	@XMLMapping(collectionStyle = CollectionStyleType.FLAT, keyTag = "class", childTag = "entity", valueTag = "mapping",itemTypes={MapEntry.class,String.class,LuceneEntityConf.class})
	public Map<String,LuceneEntityConf> getEntityLuceneConfig() {
		return entityLuceneConfig;
	}

	public void setEntityLuceneConfig(Map<String,LuceneEntityConf> entityLuceneConfig) {
		this.entityLuceneConfig = entityLuceneConfig;
	}

}
