/*
 * Imports entities in bulk through EntityTransferServiceImpl, wired by hand to the mocked service
 * stack that CrudStack starts, then reads them back with the service's own queries. Its unit,
 * service manager, JNDI context, EntityManager and info pool fields are set directly, with the
 * EntityManager and pool looked up under the "crud" unit's names. Both a list transfer and a
 * single-unit transfer run inside one CrudStack.tx job. Projects given no id come back with a
 * generated "T-PRJ-" id and lifecycle STATUS_NEW, and the imported skills can be counted and
 * paged.
 */
package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.common.ejb.sample.Project;
import com.garvanix.common.ejb.sample.Skill;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Bulk import of entities through the transfer service (unfiltered, no permission checks).
 */
public class EntityTransferServiceImplTest {

	/**
	 * Wraps a fixed status and object as an ITransferUnit, the form transfer takes.
	 */
	static ITransferUnit unit(final int status, final Object o) {
		return new ITransferUnit() {
			public int getStatus() {
				return status;
			}

			public Object getObject() {
				return o;
			}
		};
	}

	@Test
	public void batchIsImported() throws Exception {
		// Must run before the lookups below, which read names the started stack registers in the
		// mock JNDI context.
		CrudStack.start();
		final EntityTransferServiceImpl tr = new EntityTransferServiceImpl();
		tr.unit = "crud";
		tr.easyServiceManager = EasyServiceManagerImpMock.getMock();
		tr.jndictx = EasyServiceManagerImpMock.getMock().getService(Context.class, "(type=simple)");
		// The names end in the unit "crud", the same value set in unit above.
		tr.em = (EntityManager) tr.jndictx.lookup("java:comp/env/em/crud");
		tr.pool = (com.garvanix.common.ejb.relation.EntityInfoPoolService) tr.jndictx.lookup("java:comp/env/eninfopool/crud");
		final Project p = new Project();
		p.setName("Imported");
		final Project inBatch = new Project();
		inBatch.setName("Batched");
		tx(new Job<Object>() {
			public Object run() throws Exception {
				List<ITransferUnit> batch = new ArrayList<ITransferUnit>();
				for (int i = 0; i < 3; i++) {
					Skill k = new Skill();
					k.setId("k-imp" + i);
					k.setName("imported" + i);
					// Skills get explicit ids k-imp0 to k-imp2, so their ids are known for the
					// page assert.
					batch.add(unit(ITransferUnit.CREATE, k));
				}
				// This Project has no id; the asserts after the job show the batch assigns one
				// just as the single transfer does for p.
				batch.add(unit(ITransferUnit.CREATE, inBatch));
				tr.transfer(batch);
				tr.transfer(unit(ITransferUnit.CREATE, p));
				return null;
			}
		});
		// The transfer sets the id and maintain info on the passed objects themselves, so p and
		// inBatch show them after the job.
		assertTrue(p.getId().startsWith("T-PRJ-"));
		assertEquals(MaintainInfo.STATUS_NEW, p.getMaintainInfo().getLifeCycleStatus());
		assertTrue(inBatch.getId().startsWith("T-PRJ-"));
		assertEquals(MaintainInfo.STATUS_NEW, inBatch.getMaintainInfo().getLifeCycleStatus());
		EntityQuery imported = EntityQuery.createPrefixLikeQuery("name", "imported");
		// The assert expects exactly the three skills named imported0 to imported2 to match the
		// prefix.
		assertEquals(3, tr.queryCount(Skill.class, imported));
		// Sorted by name descending and selecting id and name; the asserts show two rows, starting
		// with imported2, so the row after it is imported1.
		List<Object[]> page = tr.query(Skill.class, imported, EntityQuery.parseSortFieldInfoList("-name"),
				Arrays.asList("id", "name"), 2, 0);
		assertEquals("[k-imp2, imported2]", Arrays.toString(page.get(0)));
		assertEquals(2, page.size());
	}
}
