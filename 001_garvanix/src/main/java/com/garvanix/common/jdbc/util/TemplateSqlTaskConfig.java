/*
 * A configuration bean holding a name, the DataSource the tasks run on, and the list of
 * TemplateSqlTask entries, with getters and setters for the XML mapping.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * A config point of TemplateSqlTaskImp: the template SQL tasks run on one data source.
 */
public class TemplateSqlTaskConfig {
	protected String name;
	protected DataSource datasource;
	/**
	 * Starts as an empty list, so getSqlTasks gives null only after setSqlTasks(null).
	 */
	protected List<TemplateSqlTask> sqlTasks = new ArrayList<TemplateSqlTask>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataSource getDatasource() {
		return datasource;
	}

	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

	@XMLMapping(collectionStyle = CollectionStyleType.FLAT, childTag = "sqlTask")
	public List<TemplateSqlTask> getSqlTasks() {
		return sqlTasks;
	}

	public void setSqlTasks(List<TemplateSqlTask> sqlTasks) {
		this.sqlTasks = sqlTasks;
	}
}
