/*
 * Runs the SQL tasks configured in the test server.xml against the H2 data source jdbc/es001. Each
 * test checks both the result map of exec and the rows left in the tables. Covered are the except
 * and onlyif guards, a failing task whose SQLException lands in the map, and repeated runs. Also
 * covered are a last statement without a semicolon, template tasks that load CLOB and BLOB files
 * and are skipped once their cancel condition holds, a template task whose data source cannot
 * connect, and reading a null BLOB.
 */
package com.garvanix.common.jdbc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.garvanix.common.ejb.impl.DataSourceServiceImp;
import com.garvanix.common.jdbc.SqlTaskService;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL tasks of conf/server.xml (test resources) on the H2 data source jdbc/es001.
 */
public class SqlTaskImpTest {
	static DataSource ds;

	@BeforeClass
	public static void conf() throws Exception {
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(SqlTaskImpTest.class.getResource("/conf/server.xml").toURI()).getPath());
		DataSourceServiceImp.getMock();
		ds = EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/es001)");
	}

	/**
	 * Opens and closes its own connection per call and joins the first two columns of each row;
	 * e.g. rows (1, ann) and (2, bob) give "1 ann;2 bob;".
	 */
	static String rows(String sql) throws Exception {
		Connection c = ds.getConnection();
		try {
			ResultSet rs = c.createStatement().executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(';');
			return sb.toString();
		} finally {
			c.close();
		}
	}

	@Test
	public void dbTransactionsWithExceptAndOnlyifGuards() throws Exception {
		// prepareMock builds the plain SQL task service from its class name.
		SqlTaskService st = (SqlTaskService) EasyServiceManagerImpMock.prepareMock(SqlTaskImp.class.getName());
		Map<String, Object> rt = st.exec("test.sqltask");
		assertEquals(Boolean.TRUE, rt.get("create"));
		// A skipped task maps to false, a run one to true, and a failing one to its exception; the
		// map still holds every task's outcome.
		assertEquals("except ran: skipped", Boolean.FALSE, rt.get("createAgain"));
		assertEquals(Boolean.TRUE, rt.get("fill"));
		assertEquals("onlyif failed: skipped", Boolean.FALSE, rt.get("noTable"));
		assertTrue(rt.get("broken") instanceof SQLException);
		assertEquals("1 ann;2 bob;3 cy;", rows("select id, owner from account order by id"));
	}

	@Test
	public void everyRunReadsTheSameSourceFiles() throws Exception {
		SqlTaskService st = (SqlTaskService) EasyServiceManagerImpMock.prepareMock(SqlTaskImp.class.getName());
		assertEquals(Boolean.TRUE, st.exec("test.sqlrepeat").get("log"));
		assertEquals(Boolean.TRUE, st.exec("test.sqlrepeat").get("log"));
		// Each exec adds one row, so the two runs leave two identical rows.
		assertEquals("1 run;1 run;", rows("select n, k from run_log"));
	}

	@Test
	public void lastStatementWithoutSemicolonRuns() throws Exception {
		SqlTaskService st = (SqlTaskService) EasyServiceManagerImpMock.prepareMock(SqlTaskImp.class.getName());
		assertEquals(Boolean.TRUE, st.exec("test.sqllast").get("last"));
		assertEquals("1 unended;", rows("select id, k from last_stmt"));
	}

	@Test
	public void templateTaskWithoutConnectionGivesTheDataSourceError() throws Exception {
		((Context) EasyServiceManagerImpMock.getMock().getService(Context.class, null)).rebind("jdbc/broken", new AtomikosNonXADataSourceBean());
		try {
			TemplateSqlTaskImp.getMock().exec("test.templatebroken");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void nullBlobReadsAsNull() throws Exception {
		Connection c = ds.getConnection();
		try {
			ResultSet rs = c.createStatement().executeQuery("select cast(null as blob)");
			rs.next();
			// For type "h2", getBlob returns null for SQL NULL rather than an empty array.
			assertNull(SqlTools.getBlob(rs, 1, "h2"));
		} finally {
			c.close();
		}
	}

	@Test
	public void templateTaskCreatesTablesAndLoadsLobs() throws Exception {
		SqlTaskService st = TemplateSqlTaskImp.getMock();
		Map<String, Object> rt = st.exec("test.templatesql");
		assertEquals(Boolean.TRUE, rt.get("docs"));
		assertEquals(Boolean.TRUE, rt.get("initdb"));
		assertEquals("1 readme;", rows("select id, title from doc"));
		Connection c = ds.getConnection();
		try {
			ResultSet rs = c.createStatement().executeQuery("select body, img from doc");
			rs.next();
			// The CLOB file is read with its charset, keeping the line break and the non-ASCII
			// text; the BLOB keeps its zero byte.
			assertEquals("数据源与事务\nCLOB text over two lines", rs.getString(1));
			assertArrayEquals(new byte[] { 'P', 'N', 'G', 0, 1, 2 }, rs.getBytes(2));
		} finally {
			c.close();
		}
		// the cancel condition now holds
		assertEquals(Boolean.TRUE, st.exec("test.templatesql").get("docs"));
		assertEquals("1 readme;", rows("select id, title from doc"));
	}
}
