package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The config point com.garvanix.common.ejb.IDataSourceService: the data sources, and the symbolic names of the
 * bundles whose persistence.xml is not deployed.
 */
public class DataSourceConfigList {
	List<DataSourceConfig> dataSources = new ArrayList<DataSourceConfig>();
	Set<String> blackBundles = new HashSet<String>();

	@XMLMapping(childTag = "dataSource")
	public List<DataSourceConfig> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<DataSourceConfig> dataSources) {
		this.dataSources = dataSources;
	}

	@XMLMapping(childTag = "bundle")
	public Set<String> getBlackBundles() {
		return blackBundles;
	}

	public void setBlackBundles(Set<String> blackBundles) {
		this.blackBundles = blackBundles;
	}
}
