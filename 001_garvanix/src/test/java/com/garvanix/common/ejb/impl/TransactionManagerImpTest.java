/*
 * Tests JTA through the TransactionManager and UserTransaction services over the traced H2 data
 * source. The class setup creates the table smart once. count and insert each open and close their
 * own connection, and their work joins the transaction active on the thread. The tests check three
 * things. A timeout set before begin applies to that transaction. SmartTransaction really commits
 * only when its outermost level ends, and rolls back when marked. A begin refused by the
 * underlying transaction leaves SmartTransaction's nesting count unchanged.
 */
package com.garvanix.common.ejb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JTA on Atomikos: the TransactionManager and UserTransaction services, and the nesting SmartTransaction.
 */
public class TransactionManagerImpTest {
	static DataSource ds;

	@BeforeClass
	public static void conf() throws Exception {
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(TransactionManagerImpTest.class.getResource("/conf/server.xml").toURI()).getPath());
		DataSourceServiceImp.getMock();
		ds = EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/traced)");
		Connection c = ds.getConnection();
		c.createStatement().execute("create table if not exists smart(id int)");
		c.close();
	}

	static int count(int id) throws Exception {
		Connection c = ds.getConnection();
		try {
			ResultSet rs = c.createStatement().executeQuery("select count(*) from smart where id = " + id);
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	static void insert(int id) throws Exception {
		Connection c = ds.getConnection();
		c.createStatement().executeUpdate("insert into smart values(" + id + ")");
		c.close();
	}

	@Test
	public void defaultTimeoutHoldsForTheFirstTransaction() throws Exception {
		TransactionManagerImp tm = (TransactionManagerImp) EasyServiceManagerImpMock.getMock().getService(TransactionManager.class, null);
		// With a 1 s timeout and a 2 s sleep, commit must throw RollbackException. The finally
		// block restores 300 s and rolls back anything still open, so the next test starts with no
		// transaction.
		tm.setDefaultTimeout(1);
		try {
			tm.begin();
			insert(1);
			Thread.sleep(2000);
			tm.commit();
			fail("timed out after 1 s");
		} catch (RollbackException e) {
		} finally {
			tm.setDefaultTimeout(300);
			if (tm.getStatus() != Status.STATUS_NO_TRANSACTION)
				tm.rollback();
		}
		// Row 1 was undone together with the timed-out transaction.
		assertEquals(0, count(1));
	}

	@Test
	public void nestedSmartTransactionCommitsOnceOrRollsBack() throws Exception {
		UserTransaction utx = UserTransactionImp.getMock();
		SmartTransaction st = new SmartTransaction(utx);
		st.begin();
		st.begin();
		insert(2);
		// Two begins make two levels. The first commit returns false and only closes the inner
		// level; the second returns true and commits, so row 2 is kept.
		assertFalse(st.commit());
		assertTrue(st.commit());
		assertEquals(1, count(2));

		st.begin();
		insert(3);
		st.setRollbackOnly();
		// With rollback-only set, the outermost commit still returns true, but the work is rolled
		// back, so row 3 is absent.
		assertTrue(st.commit());
		assertEquals(0, count(3));
	}

	@Test
	public void failedSmartBeginIsNotCounted() throws Exception {
		UserTransactionImp refusingOnce = new UserTransactionImp() {
			int begins;

			public void begin() throws NotSupportedException, SystemException {
				// Only the first begin is refused; every later one goes to the normal
				// implementation.
				if (begins++ == 0)
					throw new NotSupportedException("refused");
				super.begin();
			}
		};
		// Reuses the utx field of the service's UserTransaction, so the subclass drives the same
		// underlying transaction.
		refusingOnce.utx = UserTransactionImp.getMock().utx;
		SmartTransaction st = new SmartTransaction(refusingOnce);
		try {
			st.begin();
			fail();
		} catch (NotSupportedException e) {
		}
		// The refused begin was not counted, so one begin and one commit are enough to commit row
		// 4.
		st.begin();
		insert(4);
		assertTrue(st.commit());
		assertEquals(1, count(4));
	}
}
