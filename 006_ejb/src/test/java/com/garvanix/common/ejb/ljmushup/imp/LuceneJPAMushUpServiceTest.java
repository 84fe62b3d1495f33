/*
 * Exercises the service that keeps a JPA persistence unit and an in-memory Lucene index of Note in
 * step. Writes go through the transaction manager and reach the index only when the transaction
 * commits, queries are EntityQuery trees answered from the index, and the index can be rebuilt
 * from the table. Every test shares the static service, the transaction manager and the NOTE
 * table. writesFollowTheTransaction adds and removes note 3 and retitles note 2, so whatever the
 * test order, two notes have titles starting with note.
 */
package com.garvanix.common.ejb.ljmushup.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garvanix.common.conf.impl.EasyServiceConfAdminImp;
import com.garvanix.common.ejb.impl.EntityManagerFactoryImp;
import com.garvanix.common.ejb.manage.EntityCRUDException;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

/**
 * The unit es006 of META-INF/persistence.xml on H2, its entity Note indexed in memory as configured by the conf
 * point com.garvanix.common.ejb.lucene.LuceneJPAConfig.
 */
public class LuceneJPAMushUpServiceTest {
	static EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
	static LuceneJPAMushUpService mush;
	static TransactionManager tm;

	@BeforeClass
	public static void conf() throws Exception {
		// Set before any service is created, since the configuration is read from this path.
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(LuceneJPAMushUpServiceTest.class.getResource("/conf/server.xml").toURI()).getPath());
		EntityManagerFactoryImp.getMock();
		Connection c = esm.getService(DataSource.class, "(name=jdbc/es006)").getConnection();
		// The table and its rows are made over plain JDBC before the index is built, so the first
		// build loads them.
		c.createStatement().execute("create table NOTE(ID bigint primary key, TITLE varchar(80), BODY varchar(200))");
		c.createStatement().execute("insert into NOTE values(1, 'Lucene notes', 'inverted index'), (2, 'JPA notes', 'entity manager')");
		c.close();
		EntityInfoPoolService.getMock();
		tm = esm.getService(TransactionManager.class, null);
		mush = new LuceneJPAMushUpService();
		// Binds the service to unit es006, then fills the index from the table.
		mush.getMock("es006", esm);
		mush.buildAllLuceneRamIndexInUnit();
	}

	static long count(String words) throws Exception {
		// Counts the notes that match every word of the text.
		return mush.queryCount(Note.class, LuceneJPAMushUpService.buildAllAndQuery(words));
	}

	@Test
	public void writesFollowTheTransaction() throws Exception {
		// loaded from the table by the configured SQL
		assertEquals(1, count("inverted"));
		// The prefix note matches the word notes in both titles.
		assertEquals(2, mush.queryCount(Note.class, EntityQuery.createPrefixLikeQuery("title", "note")));

		tm.begin();
		mush.persist(new Note(3, "Mash-up notes", "kept in step"));
		tm.commit();
		List<Object[]> found = mush.query(Note.class, EntityQuery.createExactQuery("body", "step"), 10, 0);
		assertEquals(1, found.size());
		// Each hit comes back as an array of field values, with the id as text.
		assertArrayEquals(new Object[] { "3", "Mash-up notes", "kept in step" }, found.get(0));

		tm.begin();
		mush.persist(new Note(4, "ghost", "rolled back"));
		tm.rollback();
		assertEquals(0, count("ghost"));

		// the database refuses the commit (id 1 exists): the staged index change is rolled back too
		tm.begin();
		mush.persist(new Note(1, "phantom", "duplicate id"));
		try {
			tm.commit();
			fail("duplicate key");
		} catch (RollbackException e) {
		}
		tm.begin();
		Note n = mush.find(Note.class, 2L);
		n.title = "JPA notes revised";
		mush.merge(n);
		tm.commit();
		// Neither the refused insert nor its index entry survives, while the merge that followed
		// did reach the index.
		assertEquals(0, count("phantom"));
		assertEquals(1, count("revised"));

		tm.begin();
		mush.remove(mush.find(Note.class, 3L));
		tm.commit();
		assertEquals(0, count("step"));
		// With note 3 gone, notes matches only notes 1 and 2.
		assertEquals(2, mush.queryCount(Note.class, LuceneJPAMushUpService.buildAllAndQuery("notes")));
	}

	@Test
	public void notOnTheLeftEmptyPrefixUnknownSort() throws Exception {
		EntityQuery notes = EntityQuery.createPrefixLikeQuery("title", "note");
		EntityQuery notLucene = EntityQuery.createNotQuery(EntityQuery.createExactQuery("title", "lucene"));
		// The NOT stands first in the AND; taking out the note titled with lucene leaves note 2
		// alone.
		List<Object[]> found = mush.query(Note.class, EntityQuery.createAndQuery(notLucene, notes), 10, 0);
		assertEquals(1, found.size());
		assertEquals("2", found.get(0)[0]);
		// a prefix of no words adds no condition
		assertEquals(2, mush.queryCount(Note.class, EntityQuery.createAndQuery(EntityQuery.createPrefixLikeQuery("title", "--"), notes)));
		// a field that is unknown or can not be sorted leaves the order to relevance
		List<SortFieldInfo> sorts = Arrays.asList(new SortFieldInfo("nosuch", 0, true), new SortFieldInfo("body", 0, true));
		assertEquals(2, mush.query(Note.class, notes, sorts, Arrays.asList("id"), 10, 0).size());
		assertEquals(2, mush.queryString(Note.class, notes, sorts, Arrays.asList("id"), 10, 0).size());
	}

	@Test
	public void rebuildReportsAFailedLoad() throws Exception {
		// The private static page size of the loader, set below to one page of 25000 and to pages
		// of one row, so both load paths meet the failure.
		Field pageSize = SimpleRamLuceneService.class.getDeclaredField("RS_MAX_PER_PAGE_NUM");
		pageSize.setAccessible(true);
		Connection c = esm.getService(DataSource.class, "(name=jdbc/es006)").getConnection();
		try {
			// With BODY renamed, the configured load SQL fails and the rebuild must throw.
			c.createStatement().execute("alter table NOTE alter column BODY rename to BODY2");
			for (int size : new int[] { 25000, 1 }) {
				pageSize.set(null, size);
				try {
					mush.rebuildLuceneRamIndex(Note.class);
					fail("no column BODY, pages of " + size);
				} catch (EntityCRUDException e) {
				}
			}
			c.createStatement().execute("alter table NOTE alter column BODY2 rename to BODY");
			// loaded in pages of one row by threads that end with the load
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			mush.rebuildLuceneRamIndex(Note.class);
			assertEquals(2, count("notes"));
			// Threads named pool-, the default names of executor threads, that started during the
			// rebuild must end within five seconds.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.getName().startsWith("pool-")) {
					t.join(5000);
					assertFalse(t.getName(), t.isAlive());
				}
			}
		} finally {
			// Restored even when an assertion fails, so later tests load with the usual page size.
			pageSize.set(null, 25000);
			c.close();
		}
	}

	@Test
	public void oneMashUpPerConfiguredUnit() throws Exception {
		final List<Object> units = new ArrayList<Object>();
		// The helper gets the configuration admin and a factory that records the unit property of
		// each instance asked for; activation must ask once per configured unit.
		LuceneJPAComponentHelper h = new LuceneJPAComponentHelper();
		set(h, "confAdmin", EasyServiceConfAdminImp.getMock());
		set(h, "LNJPAComponentFactory", new ComponentFactory() {
			public ComponentInstance newInstance(Dictionary properties) {
				units.add(properties.get("unit"));
				return null;
			}
		});
		h.activate(null);
		assertEquals("[es006]", units.toString());
	}

	static void set(Object o, String field, Object v) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, v);
	}
}
