package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.pcrud;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.common.ejb.sample.Skill;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The private CRUD service: the same operations without permission checks or filters.
 */
public class EntityCRUDPrivateServiceTest {

	@BeforeClass
	public static void stack() throws Exception {
		// Starts the shared stack once for this class.
		CrudStack.start();
	}

	@Test
	public void createUpdateDelete() throws Exception {
		tx(new Job<Object>() {
			public Object run() throws Exception {
				Skill k = new Skill();
				k.setId("k-private");
				k.setName("one");
				return pcrud.create(k);
			}
		});
		final Skill k = pcrud.find(Skill.class, "k-private");
		k.setName("two");
		// standalone there is no container to give it a transaction of its own
		assertEquals("two", tx(new Job<Skill>() {
			public Skill run() throws Exception {
				// The private service must still return the updated entity.
				return (Skill) pcrud.updateWithSelfTx(k);
			}
		}).getName());
		assertEquals("two", pcrud.find(Skill.class, "k-private").getName());
		tx(new Job<Object>() {
			public Object run() throws Exception {
				pcrud.deleteById(Skill.class, "k-private");
				return null;
			}
		});
		// After deleteById, find gives null rather than throwing.
		assertNull(pcrud.find(Skill.class, "k-private"));
		try {
			pcrud.check(k, new HashMap());
			fail();
		} catch (UnsupportedOperationException e) {
			// validators are for the public service
		}
	}
}
