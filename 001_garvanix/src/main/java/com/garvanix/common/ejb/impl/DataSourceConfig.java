package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.jdbc.util.JDBCUtils;
import com.garvanix.common.xml.MapEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * One data source: the database (type, URL or host/port/database), the account, the folder of the JDBC driver jars
 * and the pool sizes; extensions named toplink.* go into the persistence units using it.
 */
public class DataSourceConfig {
	String jndiName;
	String type;
	boolean xads;
	String user;
	String password;
	String URL;
	String host = "localhost";
	int port;
	String database;
	String driver;
	String dirverClassLibPath;
	int maxConnections = 10;
	int minConnections = 1;
	String testQuery;
	int cpfreq;
	Map<String, String> extensions = new HashMap<String, String>();

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * @return one of the JDBCUtils.DBTYPE_* names
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return true for an XA pool (Oracle only)
	 */
	public boolean isXads() {
		return xads;
	}

	public void setXads(boolean xads) {
		this.xads = xads;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the JDBC URL given, else the one JDBCUtils makes of type, host, port and database
	 */
	public String getURL() {
		if ((URL == null || URL.length() == 0) && JDBCUtils.getDBRelatedParam(type, JDBCUtils.JDBC_URL_FORMAT) != null) {
			return JDBCUtils.getJDBCURL(type, host, port, database);
		}
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * @return the driver class given, else the one JDBCUtils knows for the type
	 */
	public String getDriver() {
		if (driver == null || driver.length() == 0) {
			return JDBCUtils.getDBRelatedParam(type, JDBCUtils.JDBC_DRIVER);
		}
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * @return the folder of the driver jars, absolute or relative to the conf folder
	 */
	public String getDirverClassLibPath() {
		return dirverClassLibPath;
	}

	public void setDirverClassLibPath(String dirverClassLibPath) {
		this.dirverClassLibPath = dirverClassLibPath;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getMinConnections() {
		return minConnections;
	}

	public void setMinConnections(int minConnections) {
		this.minConnections = minConnections;
	}

	public String getTestQuery() {
		return testQuery;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

	/**
	 * @return seconds between two reports of the unclosed connections, 0 for none
	 */
	public int getCpfreq() {
		return cpfreq;
	}

	public void setCpfreq(int cpfreq) {
		this.cpfreq = cpfreq;
	}

	@XMLMapping(childTag = "extension", keyTag = "name", itemTypes = { MapEntry.class, String.class, String.class })
	public Map<String, String> getExtensions() {
		return extensions;
	}

	public void setExtensions(Map<String, String> extensions) {
		this.extensions = extensions;
	}

	@Override
	public String toString() {
		return jndiName + "(" + type + ", " + user + "@" + getURL() + ")";
	}
}
