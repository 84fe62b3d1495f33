/*
 * Runs the CRUD stack under a SecurityManager whose Policy evaluates RULE for each
 * EntityPermission. secure() creates every fixture row before installing the manager, since some
 * would be refused afterwards. open() removes the manager and restores the saved policy so later
 * test classes run unrestricted. Refused deletes and creates surface as EntityCRUDException error
 * types, refused reads as AccessControlException.
 */
package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.crud;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garvanix.aas.rt.AASRuntimeContext;
import com.garvanix.aas.rt.Interpreter;
import com.garvanix.common.ejb.EntityPermission;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Project;
import com.garvanix.common.ejb.sample.Skill;
import com.garvanix.common.ejb.sample.Task;
import com.garvanix.common.es.SessionContext;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With a SecurityManager, the CRUD service checks EntityPermissions; the policy here decides them with an AAS rule:
 * nothing may be deleted, and nothing named "forbidden" created or viewed.
 */
public class PermissionTest {
	/**
	 * E.g. viewing the skill named "kept" passes, while creating a skill named "forbidden" or
	 * deleting any entity is refused.
	 */
	static final String RULE = "!(ops has \"delete\") & !((ops has \"create\" | ops has \"view\") & res.name = \"forbidden\")";
	static Policy old;
	static String task;

	@BeforeClass
	public static void secure() throws Exception {
		CrudStack.start();
		// No SecurityManager is set yet, so even a delete is reported as granted.
		assertEquals(Arrays.asList(true), crud.checkPermissionPacket(Arrays.<Permission> asList(new EntityPermission(
				Dept.class, new String[] { "delete" }))));
		Skill k = new Skill();
		k.setId("k-perm");
		k.setName("kept");
		EntityCRUDServiceTest.create(k);
		k = new Skill();
		k.setId("k-hidden");
		k.setName("forbidden");
		EntityCRUDServiceTest.create(k);
		Project p = new Project();
		p.setName("Perm");
		new Task("perm", p);
		EntityCRUDServiceTest.create(p);
		// The task id is generated on create, so it is read back here for the delete test.
		task = p.getTasks().get(0).getId();
		old = Policy.getPolicy();
		Policy.setPolicy(new Policy() {
			public boolean implies(ProtectionDomain d, Permission p) {
				// Every permission other than EntityPermission is granted, so the runtime's own
				// checks under the manager keep passing.
				if (!(p instanceof EntityPermission)) {
					return true;
				}
				AASRuntimeContext ctx = new AASRuntimeContext();
				ctx.fillEnv(null, p);
				ctx.fillInitUser(SessionContext.getCurrentUser());
				try {
					// Only a result equal to Boolean.TRUE grants; anything else, or an exception
					// during evaluation, denies.
					return Boolean.TRUE.equals(Interpreter.evalObject(ctx, RULE));
				} catch (Exception e) {
					return false;
				}
			}
		});
		System.setSecurityManager(new SecurityManager());
	}

	@AfterClass
	public static void open() {
		System.setSecurityManager(null);
		Policy.setPolicy(old);
	}

	/**
	 * Returns the error type of the EntityCRUDException the transactional job throws; a job that
	 * completes ends the test through fail().
	 */
	static int errorOf(Job<Object> job) throws Exception {
		try {
			tx(job);
			fail();
		} catch (EntityCRUDException e) {
			return e.getErrorType();
		}
		return 0;
	}

	@Test
	public void deniedOperationsFail() throws Exception {
		// Results follow the order of the permissions: delete refused, view granted.
		assertEquals(Arrays.asList(false, true), crud.checkPermissionPacket(Arrays.<Permission> asList(
				new EntityPermission(new Dept(), new String[] { "delete" }), new EntityPermission(new Dept(),
						new String[] { "view" }))));
		assertEquals(-1, errorOf(new Job<Object>() {
			public Object run() throws Exception {
				crud.deleteById(Skill.class, "k-perm");
				return null;
			}
		}));
		// tasks are deleted logically, under the same check
		assertEquals(-1, errorOf(new Job<Object>() {
			public Object run() throws Exception {
				crud.deleteById(Task.class, task);
				return null;
			}
		}));
		assertEquals(-1, errorOf(new Job<Object>() {
			public Object run() throws Exception {
				Skill k = new Skill();
				k.setId("k-forbidden");
				k.setName("forbidden");
				return crud.create(k);
			}
		}));
		// the employee of a new department is created by cascade
		assertEquals(-2, errorOf(new Job<Object>() {
			public Object run() throws Exception {
				// The department itself passes the rule; only the cascaded create of the employee
				// named "forbidden" is refused, reporting -2 instead of the -1 of a direct
				// refusal.
				Emp e = new Emp("e-perm", "forbidden", 30, null);
				Dept d = EntityCRUDServiceTest.dept("d-perm", "Perm", e);
				EntityPropertityItemStatus s = new EntityPropertityItemStatus(d, EntityPropertityItemStatus.CREATE);
				s.getOpInfo().put("emps", Arrays.asList(new EntityPropertityItemStatus(e, EntityPropertityItemStatus.CREATE)));
				return crud.op(s);
			}
		}));
		try {
			// A refused read throws AccessControlException, not EntityCRUDException; an allowed
			// find still works afterwards.
			crud.find(Skill.class, "k-hidden");
			fail();
		} catch (AccessControlException e) {
			assertEquals("kept", crud.find(Skill.class, "k-perm").getName());
		}
	}

	@Test
	public void allowedOperationsPass() throws Exception {
		Skill k = new Skill();
		k.setId("k-allowed");
		k.setName("allowed");
		EntityCRUDServiceTest.create(k);
		assertEquals("allowed", crud.find(Skill.class, "k-allowed").getName());
	}
}
