/*
 * Checks URLs built from type, host, port and database, plus drivers and ping SQL by type. Port 0
 * makes H2 use 9092, and H2MEM leaves the host out of the URL.
 */
package com.garvanix.common.jdbc.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JDBCUtilsTest {

	@Test
	public void urlsAndDriversByDatabaseType() {
		assertEquals("jdbc:h2:tcp://db.local:9092/app", JDBCUtils.getJDBCURL(JDBCUtils.DBTYPE_H2, "db.local", 0, "app"));
		assertEquals("jdbc:h2:mem:app", JDBCUtils.getJDBCURL(JDBCUtils.DBTYPE_H2MEM, "localhost", 0, "app"));
		assertEquals("jdbc:postgresql://db:6543/app", JDBCUtils.getJDBCURL(JDBCUtils.DBTYPE_POSTGRESQL, "db", 6543, "app"));
		assertEquals("org.h2.Driver", JDBCUtils.getDBRelatedParam(JDBCUtils.DBTYPE_H2MEM, JDBCUtils.JDBC_DRIVER));
		assertEquals("select 1", JDBCUtils.getPingSql(JDBCUtils.DBTYPE_MYSQL));
	}
}
