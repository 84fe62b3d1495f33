/*
 * Converts configuration text to a DataSource by looking the trimmed name up in a JNDI context,
 * and back to text through the map from pools to their configs, so restore works only for data
 * sources held in that map.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.SimpleConverter;

import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A data source in a configuration (as the datasource of an SQL task) is written as its JNDI name.
 */
public class DataSourceConverter extends SimpleConverter<String, DataSource, Object> {
	Context jndictx;
	Map<DataSource, DataSourceConfig> dsMap;

	public DataSourceConverter(Context jndictx, Map<DataSource, DataSourceConfig> dsMap) {
		this.jndictx = jndictx;
		this.dsMap = dsMap;
	}

	public DataSource convert(String source, Object format) throws ConvertException {
		// Blank text means no data source rather than an error.
		if (source == null || source.trim().length() == 0) {
			return null;
		}
		Object ds;
		try {
			// Trimmed, so " jdbc/ds " is looked up as "jdbc/ds".
			ds = jndictx.lookup(source.trim());
		} catch (NamingException e) {
			throw new ConvertException("no data source " + source, e);
		}
		// A null lookup result fails here too, since null is no DataSource.
		if (!(ds instanceof DataSource)) {
			throw new ConvertException("no data source " + source);
		}
		return (DataSource) ds;
	}

	public String restore(DataSource value, Object format) throws ConvertException {
		DataSourceConfig dcfg = dsMap.get(value);
		if (dcfg == null) {
			throw new ConvertException("not a data source of the data source service: " + value);
		}
		return dcfg.getJndiName();
	}
}
