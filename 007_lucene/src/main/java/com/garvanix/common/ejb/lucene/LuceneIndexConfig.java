/*
 * Holds the settings of one index: its location, source table and data source, analyzer, stop
 * words, batch and merge sizes, a task period, and the list of field mappings. getFieldMapping
 * answers lookups by target field name from a map built lazily out of that list.
 */
package com.garvanix.common.ejb.lucene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuceneIndexConfig {
	public String name;
	public String luceneIndexLocation;
	public String table;
	public String dataSource;
	/**
	 * Numeric limits that default to 1000 field length, 5000 records per commit and 1000 top
	 * documents.
	 */
	public int maxFieldLength = 1000;
	public int maxRecordPerCommit = 5000;
	public int maxTopDoc = 1000;

	public String analyzer;
	/**
	 * A null stop-word file together with useDefaultStopWordSet true is the default setup.
	 */
	public String stopWordFile = null;
	public boolean useDefaultStopWordSet = true;

	
	
	public boolean isUseDefaultStopWordSet() {
		return useDefaultStopWordSet;
	}

	public void setUseDefaultStopWordSet(boolean useDefaultStopWordSet) {
		this.useDefaultStopWordSet = useDefaultStopWordSet;
	}

	public String getStopWordFile() {
		return stopWordFile;
	}

	public void setStopWordFile(String stopWordFile) {
		this.stopWordFile = stopWordFile;
	}

	/**
	 * The default of 1800 is stored as is; its unit is set by whatever reads it.
	 */
	public long taskPeriod = 1800L;

	public long getTaskPeriod() {
		return taskPeriod;
	}

	public void setTaskPeriod(long taskPeriod) {
		this.taskPeriod = taskPeriod;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}

	public int getMaxTopDoc() {
		return maxTopDoc;
	}

	public void setMaxTopDoc(int maxTopDoc) {
		this.maxTopDoc = maxTopDoc;
	}

	public int mergeFactor = 100;
	public List<FieldMapping> fieldMappingList = new ArrayList<FieldMapping>();
	/**
	 * Null until the first call to getFieldMapping builds it; after that it is never rebuilt, so
	 * later changes to fieldMappingList or a new list set through setFieldMappingList do not show
	 * up in lookups.
	 */
	Map<String, FieldMapping> targetToFieldMappingMap = null;

	public String getLuceneIndexLocation() {
		return luceneIndexLocation;
	}

	public void setLuceneIndexLocation(String luceneIndexLocation) {
		this.luceneIndexLocation = luceneIndexLocation;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public int getMaxFieldLength() {
		return maxFieldLength;
	}

	public void setMaxFieldLength(int maxFieldLength) {
		this.maxFieldLength = maxFieldLength;
	}

	public int getMaxRecordPerCommit() {
		return maxRecordPerCommit;
	}

	public void setMaxRecordPerCommit(int maxRecordPerCommit) {
		this.maxRecordPerCommit = maxRecordPerCommit;
	}

	public int getMergeFactor() {
		return mergeFactor;
	}

	public void setMergeFactor(int mergeFactor) {
		this.mergeFactor = mergeFactor;
	}

	public void setFieldMappingList(List<FieldMapping> fieldMappingList) {
		this.fieldMappingList = fieldMappingList;
	}

	public List<FieldMapping> getFieldMappingList() {
		return fieldMappingList;
	}

	/**
	 * Returns null for an unknown target. If two mappings share a target, the later one in the
	 * list replaces the earlier one, because HashMap.put overwrites.
	 */
	public FieldMapping getFieldMapping(String target) {
		if (targetToFieldMappingMap == null) {
			targetToFieldMappingMap = new HashMap<String, FieldMapping>();
			for (FieldMapping fm : fieldMappingList) {
				// Loads each mapping's converter while the map is being built; the returned value
				// is not used.
				fm.getFormattedConverter();
				targetToFieldMappingMap.put(fm.getTarget(), fm);
			}
		}
		return targetToFieldMappingMap.get(target);
	}
}
