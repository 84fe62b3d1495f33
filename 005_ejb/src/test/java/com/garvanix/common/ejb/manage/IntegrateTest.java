/*
 * Checks that creating a Tenant that an integrate listener is interested in stores an
 * IntegrateInfo record, and that ItegrateManualSynOperationService replays that record by id. The
 * listener claims only tenants whose id starts with "int" and logs each callback into events, with
 * the count of stored statuses before the operation and the local status after it. The create logs
 * "before 0" and "after 1024"; the replay logs "before 1" and "after 1024" and leaves one Tenant.
 */
package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.crud;
import static com.garvanix.common.ejb.sample.CrudStack.pcrud;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;

import com.garvanix.common.ejb.manage.saas.Tenant;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Operations that integrate listeners take interest in are stored (IntegrateInfo) and can be replayed by id, which
 * ItegrateManualSynOperationService does for failed ones.
 */
public class IntegrateTest {

	@Test
	public void operationIsStoredAndReplayed() throws Exception {
		CrudStack.start();
		final List<String> events = new ArrayList<String>();
		// Registered on the shared crud service under the Tenant class name, so any Tenant create
		// consults it.
		crud.registerIntegrateListener(Tenant.class.getName(), new IIntegrateServiceListener() {
			public boolean hasInterest(EntityPropertityItemStatus s) {
				return ((Tenant) s.getItem()).getId().startsWith("int");
			}

			public void beforeOp(EntityPropertityItemStatus s, IntegrateContext c) {
				// 0 on the first run; on replay the record already holds the local status, so 1.
				events.add("before " + c.getIntegrateInfo().getSingleIntegrateStatuses().size());
			}

			public void afterOp(EntityPropertityItemStatus s, IntegrateContext c) {
				events.add("after " + c.getIntegrateInfo().getSingleIntegrateStatus("local").getStatus());
			}

			public void onOpError(EntityPropertityItemStatus s, IntegrateContext c, Exception e) {
				events.add("error");
			}
		});
		final Tenant t = new Tenant();
		t.setId("int1");
		t.setName("integrated");
		EntityCRUDServiceTest.create(t);
		// The stored record is found by the created entity's id.
		List<IntegrateInfo> infos = pcrud.query(IntegrateInfo.class, EntityQuery.createExactQuery("entityId", "int1"));
		assertEquals(1, infos.size());
		IntegrateInfo info = infos.get(0);
		// The same 1024 the listener reads for the "local" part after each run.
		assertEquals(1024, info.getStatus());
		// The record keeps the item itself, so the replay has the Tenant's data to work with.
		assertEquals("integrated", ((Tenant) info.getEntityPropertityItemStatus().getItem()).getName());

		// replayed: the local part is done already, the listeners run again
		final ItegrateManualSynOperationService syn = new ItegrateManualSynOperationService();
		// Wired by hand like the other services: the unit and the mocked service manager.
		syn.unit = "crud";
		syn.easyServiceManager = EasyServiceManagerImpMock.getMock();
		final String id = info.getId();
		tx(new Job<Object>() {
			public Object run() throws Exception {
				// Replays the record by id inside a transaction; the two trailing arguments are
				// passed as null.
				syn.doOperationByIds(IntegrateInfo.class, Arrays.asList(id), null, null);
				return null;
			}
		});
		assertEquals(Arrays.asList("before 0", "after 1024", "before 1", "after 1024"), events);
		// Still one Tenant named "integrated": the replay ran the listeners again without creating
		// a second entity.
		assertEquals(1, crud.queryCount(Tenant.class, EntityQuery.createExactQuery("name", "integrated")));
	}
}
