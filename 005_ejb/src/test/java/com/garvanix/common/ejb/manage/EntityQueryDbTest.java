/*
 * Runs the JPQL that EntityQuery builds against the "entity-test" persistence unit and checks the
 * rows that come back. A class-level setup persists two departments and five employees once. Each
 * test then turns an EntityQuery into a Query with toEJBQuery or toEJBCountQuery, passing the
 * shared EntityManager and the Emp metadata, and compares names, grouped rows or a count. No test
 * writes data, so they share one data set in any order.
 */
package com.garvanix.common.ejb.manage;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityInfoPool;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JPQL of EntityQuery run by TopLink on H2.
 */
public class EntityQueryDbTest {
	/**
	 * Shared by all tests and created once in data(); each test reads through this same
	 * EntityManager.
	 */
	static EntityManager em;
	static EntityInfo emp;

	@BeforeClass
	public static void data() throws Exception {
		em = Persistence.createEntityManagerFactory("entity-test").createEntityManager();
		// The pool is given all three sample classes, and emp is the Emp entry that every query
		// builder here takes.
		emp = new EntityInfoPool(Arrays.<Class> asList(Emp.class, Dept.class, Skill.class)).getEntityInfo(Emp.class);
		em.getTransaction().begin();
		Dept rd = new Dept();
		rd.setId("d1");
		rd.setName("RD");
		em.persist(rd);
		Dept sales = new Dept();
		sales.setId("d2");
		sales.setName("Sales");
		em.persist(sales);
		// Ages come from 20 + i * 5: ann 20, bob 25, cid 30, dan 35, eve 40, with ids e0 to e4.
		String[] names = { "ann", "bob", "cid", "dan", "eve" };
		for (int i = 0; i < names.length; i++) {
			// i < 3 puts ann, bob and cid in RD and dan and eve in Sales; the count and group
			// tests rely on this split.
			em.persist(new Emp("e" + i, names[i], 20 + i * 5, i < 3 ? rd : sales));
		}
		em.getTransaction().commit();
	}

	@Test
	public void sortedPage() throws Exception {
		// age > 21 keeps bob, cid, dan and eve; "-age" orders them eve, dan, cid, bob; first
		// result 1 skips eve and max 2 leaves dan, cid.
		Query q = EntityQuery.toEJBQuery(EntityQuery.createGreaterQuery("age", "21"), em, emp,
				EntityQuery.parseSortFieldInfoList("-age"));
		q.setFirstResult(1);
		q.setMaxResults(2);
		List<String> names = new ArrayList<String>();
		for (Object o : q.getResultList()) {
			names.add(((Emp) o).getName());
		}
		assertEquals("[dan, cid]", names.toString());
	}

	@Test
	public void groupHavingOrder() throws Exception {
		// Selects dept.name and count(id) grouped by dept.name; having name > "A" keeps both
		// groups, and "-dept.name" puts Sales (2) before RD (3). Each row is an Object[].
		Query q = EntityQuery.toEJBQuery(null, em, emp, EntityQuery.parseSortFieldInfoList("-dept.name"),
				Arrays.asList("dept.name", "count(id)"), Arrays.asList("dept.name"),
				EntityQuery.createGreaterQuery("dept.name", "A"));
		List<String> rows = new ArrayList<String>();
		for (Object o : q.getResultList()) {
			rows.add(Arrays.toString((Object[]) o));
		}
		assertEquals("[[Sales, 2], [RD, 3]]", rows.toString());
	}

	@Test
	public void countWithNotFromRule() throws Exception {
		// RD holds ann, bob and cid; the negated like on *a* drops ann, so the count is 2,
		// returned as a Long.
		EntityQuery q = EntityQuery.filterRule2EntityQuery("!(name~=\"*a*\") & dept.name=\"RD\"");
		assertEquals(2L, EntityQuery.toEJBCountQuery(q, em, emp).getSingleResult());
	}
}
