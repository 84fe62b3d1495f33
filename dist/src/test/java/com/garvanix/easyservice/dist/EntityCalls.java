package com.garvanix.easyservice.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.remote.ws.EasyServiceClient;

import org.junit.Test;

/**
 * The entity services of the sample bundle (unit "sample" on the shipped data source) over hessian, run by
 * {@link RunningProgramIT}.
 */
public class EntityCalls {

	static IEntityCRUDService crud() throws Exception {
		return (IEntityCRUDService) EasyServiceClient.lookup("127.0.0.1", Integer.getInteger("comtest.port"),
				IEntityCRUDService.class, "(unit=sample)");
	}

	@Test
	public void aDoubleColumnHoldsTheBudgetsTheEntityAllows() throws Exception {
		Dept d = new Dept();
		d.setId("it-" + System.currentTimeMillis());
		d.setName("Sales");
		d.setBudget(120000.25);
		assertEquals(120000.25, ((Dept) crud().create(d)).getBudget(), 0);
	}

	@Test
	public void aDatabaseRefusalArrivesWithTheDatabasesMessage() throws Exception {
		Dept d = new Dept(); // no id, and no id generator for Dept: the database refuses the row
		d.setName("Sales");
		try {
			crud().create(d);
			fail();
		} catch (RuntimeException e) {
			String chain = "";
			for (Throwable t = e; t != null; t = t.getCause()) {
				chain += t.getMessage() + "\n";
			}
			assertTrue(chain, chain.contains("NULL not allowed for column \"ID\""));
		}
	}
}
