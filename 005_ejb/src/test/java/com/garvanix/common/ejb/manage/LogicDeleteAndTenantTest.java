/*
 * Checks two filters of the shared CRUD stack. A Task deleted through crud vanishes from crud's
 * queries yet stays stored and visible to pcrud. crud returns only the Projects of the logged-in
 * user's tenant, while pcrud counts every tenant's. One stack serves the class, and the login is
 * cleared after each test so no tenant leaks into the next.
 */
package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.crud;
import static com.garvanix.common.ejb.sample.CrudStack.login;
import static com.garvanix.common.ejb.sample.CrudStack.pcrud;
import static com.garvanix.common.ejb.sample.CrudStack.tenant1;
import static com.garvanix.common.ejb.sample.CrudStack.tenant2;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garvanix.common.ejb.manage.saas.ISAASEntityUtil;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.common.ejb.sample.Project;
import com.garvanix.common.ejb.sample.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TestConf deletes tasks logically and keeps projects apart by tenant (field owner).
 */
public class LogicDeleteAndTenantTest {

	@BeforeClass
	public static void stack() throws Exception {
		CrudStack.start();
	}

	@After
	public void logout() {
		// A null name makes login clear the session, whatever the tenant argument.
		login(null, null);
	}

	/**
	 * Tasks print as title/lifecycle status, e.g. "first/1"; any other element is cast to Project
	 * and prints its name.
	 */
	static List<String> titles(List<?> l) {
		List<String> rt = new ArrayList<String>();
		for (Object o : l) {
			rt.add(o instanceof Task ? ((Task) o).getTitle() + "/" + ((Task) o).getMaintainInfo().getLifeCycleStatus()
					: ((Project) o).getName());
		}
		return rt;
	}

	/**
	 * Runs in CrudStack.tx, so a refused delete rolls back before the exception reaches the
	 * caller.
	 */
	static void delete(final Task t) throws Exception {
		tx(new Job<Object>() {
			public Object run() throws Exception {
				crud.deleteById(Task.class, t.getId());
				return null;
			}
		});
	}

	@Test
	public void deletedTasksAreHidden() throws Exception {
		Project p = new Project();
		p.setName("Mercury");
		Task first = new Task("first", p);
		Task second = new Task("second", p);
		// second now refers to first, so deleting first is refused below while second is live.
		second.setAfter(first);
		EntityCRUDServiceTest.create(p);
		EntityQuery ofP = EntityQuery.createExactQuery("project.name", "Mercury");
		try {
			delete(first);
			fail("the second task follows the first");
		} catch (EntityCRUDException e) {
			assertEquals(EntityCRUDException.CASCADE_ERROR, e.getErrorType());
		}
		delete(second);
		assertEquals("[first/1]", titles(crud.query(Task.class, ofP)).toString());
		// pcrud still returns the deleted task, with status 16 instead of 1.
		assertEquals("[first/1, second/16]", titles(pcrud.query(Task.class, ofP)).toString());
		assertNull(crud.querySingle(Task.class, EntityQuery.createExactQuery("title", "second")));
		// a logically deleted task is no longer a dependent
		delete(first);
		assertEquals(0, crud.queryCount(Task.class, ofP));
		assertEquals(2, pcrud.queryCount(Task.class, ofP));
	}

	@Test
	public void tenantsSeeTheirOwnProjects() throws Exception {
		login("ann", tenant1);
		Project p = new Project();
		p.setName("Gemini");
		EntityCRUDServiceTest.create(p);
		assertEquals(tenant1, p.getOwner());
		login("bob", tenant2);
		p = new Project();
		p.setName("Vostok");
		EntityCRUDServiceTest.create(p);

		EntityQuery both = EntityQuery.filterRule2EntityQuery("name=\"Gemini\" | name=\"Vostok\"");
		// As bob of tenant2, the query over both names finds only Vostok.
		assertEquals("[Vostok]", titles(crud.query(Project.class, both)).toString());
		login("ann", tenant1);
		assertEquals("[Gemini]", titles(crud.query(Project.class, both)).toString());
		assertEquals(1, crud.queryCount(Project.class, both));
		assertEquals(2, pcrud.queryCount(Project.class, both));
		// a query on the tenant field itself is filtered too, and the filter keeps the query's own conditions
		assertEquals(0, crud.queryCount(Project.class, EntityQuery.createExactQuery("owner", tenant2)));
		EntityQuery vostok = EntityQuery.createExactQuery("name", "Vostok");
		// Vostok is tenant2's and ann of tenant1 is logged in, so the piped query counts 0 even
		// through pcrud, which on its own counted both projects.
		assertEquals(0, pcrud.queryCount(Project.class,
				CrudStack.esm.getService(ISAASEntityUtil.class, null).getInSAASQueryPipe(vostok, Project.class)));
	}
}
