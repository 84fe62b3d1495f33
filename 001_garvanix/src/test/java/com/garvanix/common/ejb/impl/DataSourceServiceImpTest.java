/*
 * Builds the data sources of the test server.xml and checks that jdbc/es001 is published as one
 * instance in three places: the service registry under its name, the JNDI context, and the string
 * converter. It also checks that the H2 driver is loadable only from the configured jar folder,
 * and that an entry without that folder yields no service. A last check shows that an open
 * connection appears in the pool's monitor message with the opening test's name until it is
 * closed.
 */
package com.garvanix.common.ejb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data sources of conf/server.xml (test resources) on H2, the driver loaded from target/h2lib.
 */
public class DataSourceServiceImpTest {

	@BeforeClass
	public static void conf() throws Exception {
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(DataSourceServiceImpTest.class.getResource("/conf/server.xml").toURI()).getPath());
	}

	@Test
	public void dataSourcesFromTheConfiguration() throws Exception {
		DataSourceServiceImp dss = DataSourceServiceImp.getMock();
		DataSource ds = EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/es001)");
		// assertSame: the JNDI entry and the registry entry are one object.
		assertSame(ds, dss.jndictx.lookup("jdbc/es001"));
		assertSame(ds, EasyConverter.getDefaultInstance().convertString(DataSource.class, "jdbc/es001"));
		Connection c = ds.getConnection();
		try {
			assertEquals("jdbc:h2:mem:es001", c.getMetaData().getURL());
		} finally {
			c.close();
		}
		try {
			// The test class path must not reach the driver class, which proves the pool loaded it
			// from the dirverClassLibPath folder.
			Class.forName("org.h2.Driver");
			fail("the driver comes from the dirverClassLibPath folder only");
		} catch (ClassNotFoundException e) {
		}
		// no dirverClassLibPath: skipped
		assertNull(EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/nodriver)"));
	}

	@Test
	public void unclosedConnectionsAreTraced() throws Exception {
		DataSourceServiceImp.getMock();
		DataSource ds = EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/traced)");
		Connection c = ds.getConnection();
		// While the connection is open, the monitor message names the test method that opened it;
		// after close it no longer does.
		assertTrue(((DBMonitorable) ds).getMonitorMessage().contains("unclosedConnectionsAreTraced"));
		c.close();
		assertFalse(((DBMonitorable) ds).getMonitorMessage().contains("unclosedConnectionsAreTraced"));
	}
}
