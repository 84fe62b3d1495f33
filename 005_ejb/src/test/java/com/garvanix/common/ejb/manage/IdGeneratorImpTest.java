package com.garvanix.common.ejb.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.ejb.impl.SimpleRegisterServiceImp;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Skill;
import com.garvanix.common.i18n.impl.I18nServiceImp;

import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.Test;

/**
 * Ids from the generator's rows in SEQ_EntityIdGenerator (H2 through TopLink), and the timer that stores them.
 */
public class IdGeneratorImpTest {

	@Test
	public void idsLoadAndSave() throws Exception {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("entity-test");
		final EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		// The suffix counts with 0-9 then a-z, so after 00000z (35) the next id is 000010 (36).
		for (String id : new String[] { "S1-SKL-000009", "S1-SKL-00000z" }) {
			Skill s = new Skill();
			s.setId(id);
			em.persist(s);
		}
		EntityIdGenerator row = new EntityIdGenerator();
		row.setEntityName(Skill.class.getName());
		row.setSystemPrefix("S1");
		row.setEntityPrefix("SKL");
		row.setSequence(3);
		// Since the row is dirty, its stored sequence 3 is ignored and the highest id in the table
		// decides.
		row.setDirty(true); // not stored cleanly: the ids in the table decide
		em.persist(row);
		em.getTransaction().commit();

		EntityInfoPoolService pool = new EntityInfoPoolService();
		pool.jseInit(new ArrayList<Class>(Arrays.<Class> asList(Dept.class, Emp.class, Skill.class,
				EntityIdGenerator.class)), null, new I18nServiceImp());
		IdGeneratorImp gen = new IdGeneratorImp();
		gen.setPool(pool);
		gen.setEm(em);
		gen.load();
		// showing a generator's fields takes no id
		for (String p : pool.getEntityUIInfo(EntityIdGenerator.class).getSummaryPoints()) {
			pool.resolvePropertityValue(gen.idGenerators.get(Skill.class.getName()), p);
		}
		assertEquals("S1-SKL-000010", gen.getNextId(Skill.class.getName()));
		assertEquals("S1-SKL-000011", gen.getNextId(Skill.class.getName()));
		// An entity with no generator row gets null.
		assertNull(gen.getNextId(Emp.class.getName()));

		// the timer stores the changed sequence (still dirty), and all of them clean when it stops
		SimpleRegisterServiceImp jndi = new SimpleRegisterServiceImp();
		// The timer looks up its UserTransaction here; LocalTransaction maps it to the
		// resource-local transaction of em.
		jndi.rebind("java:comp/UserTransaction", new LocalTransaction(em));
		gen.setJndictx(jndi);
		gen.synPeriod = 20;
		gen.startSynTimer();
		EntityIdGenerator stored = null;
		// After 36 and 37 are handed out, the sequence to store is 38; this polls for at most 250
		// rounds of 20 ms.
		for (int i = 0; i < 250 && (stored == null || stored.getSequence() != 38); i++) {
			Thread.sleep(20);
			stored = emf.createEntityManager().find(EntityIdGenerator.class, Skill.class.getName());
		}
		assertEquals(38, stored.getSequence());
		// Saves made while the timer runs leave the row dirty; only stopping the timer stores it
		// clean.
		assertTrue(stored.isDirty());
		gen.stopSynTimer();
		stored = emf.createEntityManager().find(EntityIdGenerator.class, Skill.class.getName());
		assertFalse(stored.isDirty());
		assertEquals(38, stored.getSequence());

		// a refresh keeps the ids handed out since the last save (entities detached, as after a JTA transaction)
		assertEquals("S1-SKL-000012", gen.getNextId(Skill.class.getName()));
		em.clear();
		gen.refresh();
		// The refresh must keep the ids handed out in memory, so 000013 follows rather than a
		// repeat of 000012.
		assertEquals("S1-SKL-000013", gen.getNextId(Skill.class.getName()));
	}

	/** the resource-local transaction of the test's EntityManager, as the UserTransaction the timer looks up */
	static class LocalTransaction implements UserTransaction {
		EntityManager em;

		LocalTransaction(EntityManager em) {
			this.em = em;
		}

		public void begin() {
			em.getTransaction().begin();
		}

		public void commit() {
			em.getTransaction().commit();
		}

		public void rollback() {
			em.getTransaction().rollback();
		}

		public void setRollbackOnly() {
			em.getTransaction().setRollbackOnly();
		}

		public int getStatus() {
			// Only ACTIVE and NO_TRANSACTION are reported.
			return em.getTransaction().isActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
		}

		/**
		 * The timeout is ignored.
		 */
		public void setTransactionTimeout(int seconds) {
		}
	}
}
