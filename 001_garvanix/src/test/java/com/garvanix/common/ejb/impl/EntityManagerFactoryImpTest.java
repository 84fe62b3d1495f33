/*
 * Runs JPA over the es001 persistence unit of the test persistence.xml on the H2 data source
 * jdbc/es001. The class setup creates the AUTHOR and BOOK tables with plain JDBC, so they exist
 * before any persist. One test checks that commit keeps the work and rollback drops it. It also
 * checks that the entity managers held for a transaction are closed when it ends, and that the
 * converter mapping stores Author.secret reversed. The other test checks that a lazy collection
 * reports itself as not loaded until it is first used.
 */
package com.garvanix.common.ejb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.ejb.EntityManagerExtension;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JPA standalone: the persistence unit of META-INF/persistence.xml (test resources) on the H2 data source.
 */
public class EntityManagerFactoryImpTest {
	/**
	 * Shared by both tests; the registry supplies the data source, the EntityManager service and
	 * the EntityManagerExtension.
	 */
	static EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();

	@BeforeClass
	public static void conf() throws Exception {
		System.setProperty("GARVANIX_ES_CFG_PATH", new File(EntityManagerFactoryImpTest.class.getResource("/conf/server.xml").toURI()).getPath());
		EntityManagerFactoryImp.getMock();
		Connection c = esm.getService(DataSource.class, "(name=jdbc/es001)").getConnection();
		c.createStatement().execute("create table AUTHOR(ID bigint primary key, NAME varchar(40), SECRET varchar(40))");
		c.createStatement().execute("create table BOOK(ID bigint primary key, TITLE varchar(40), AUTHOR_ID bigint)");
		c.close();
	}

	@Test
	public void commitKeepsRollbackDrops() throws Exception {
		// One EntityManager service object serves several transactions; emMap being empty after
		// each commit or rollback shows the managers tied to that transaction were closed.
		EntityManager em = esm.getService(EntityManager.class, "(unit=es001)");
		UserTransaction utx = UserTransactionImp.getMock();
		utx.begin();
		Author a = new Author();
		a.id = 1;
		a.name = "kept";
		a.secret = "abc";
		em.persist(a);
		Book b = new Book();
		b.id = 10;
		b.title = "first";
		b.author = a;
		em.persist(b);
		utx.commit();
		assertTrue("closed at commit", EntityManagerImp.emMap.isEmpty());

		utx.begin();
		Author x = new Author();
		x.id = 2;
		x.name = "dropped";
		em.persist(x);
		utx.rollback();
		assertTrue("closed at rollback", EntityManagerImp.emMap.isEmpty());

		utx.begin();
		assertEquals(Arrays.asList("kept"), em.createQuery("select a.name from Author a").getResultList());
		// ConverterWrapper of the converterMapping: the column holds the text reversed
		assertEquals("cba", ((List) em.createNativeQuery("select SECRET from AUTHOR where ID = 1").getSingleResult()).get(0));
		utx.commit();
		// Author 2 was rolled back, so find gives null; Author 1 reads back as "abc" because
		// restore reverses the stored "cba".
		assertNull(em.find(Author.class, 2L));
		assertEquals("abc", em.find(Author.class, 1L).secret);
	}

	@Test
	public void lazyCollectionsAreToldApart() throws Exception {
		EntityManager em = esm.getService(EntityManager.class, "(unit=es001)");
		EntityManagerExtension ext = esm.getService(EntityManagerExtension.class, null);
		UserTransaction utx = UserTransactionImp.getMock();
		utx.begin();
		Author a = new Author();
		a.id = 3;
		a.name = "lazy";
		em.persist(a);
		Book b = new Book();
		b.id = 30;
		b.author = a;
		em.persist(b);
		utx.commit();
		((EntityManagerImp) em).clearCache(new Class[] { Author.class });
		utx.begin();
		Author r = em.find(Author.class, 3L);
		// Before size() the list is not loaded; size() loads the one Book whose author is 3, after
		// which it reports as loaded.
		assertFalse(ext.isInstantiated(r.books));
		assertEquals(1, r.books.size());
		assertTrue(ext.isInstantiated(r.books));
		utx.commit();
	}
}
