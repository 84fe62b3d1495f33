/*
 * Exercises EntityCRUDService on the crud unit through CrudStack. It covers creating an object
 * graph with generated ids and maintenance info, and updating through a change set. It also covers
 * queries with filter rules, sorting, paging, projection and grouping, and refusing deletes and
 * relation removals that would break references. The rest covers converting and validating field
 * values, a configured field operation, and listener callbacks with a veto. Writes go through tx,
 * and pcrud, the private service, sets up data and checks counts. Ids differ between tests because
 * all of them write to the one database started in stack.
 */
package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.crud;
import static com.garvanix.common.ejb.sample.CrudStack.login;
import static com.garvanix.common.ejb.sample.CrudStack.pcrud;
import static com.garvanix.common.ejb.sample.CrudStack.tenant1;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.EntityPermission;
import com.garvanix.common.ejb.manage.perm.Operation;
import com.garvanix.common.ejb.manage.perm.OperationFieldContraint;
import com.garvanix.common.ejb.manage.perm.ResourceType;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Project;
import com.garvanix.common.ejb.sample.Skill;
import com.garvanix.common.ejb.sample.Step;
import com.garvanix.common.ejb.sample.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EntityCRUDService of unit "crud" on H2, standalone (no SecurityManager: every permission check passes).
 */
public class EntityCRUDServiceTest {

	@BeforeClass
	public static void stack() throws Exception {
		CrudStack.start();
	}

	/**
	 * Clears the user and tenant after every test so a login made in one test cannot carry into
	 * the next.
	 */
	@After
	public void logout() {
		login(null, null);
	}

	/**
	 * Sets both ends of the department relation so the whole graph is consistent when it is
	 * created in one call.
	 */
	static Dept dept(String id, String name, Emp... emps) {
		Dept d = new Dept();
		d.setId(id);
		d.setName(name);
		for (Emp e : emps) {
			e.setDept(d);
			d.getEmps().add(e);
		}
		return d;
	}

	/**
	 * Creates through the public service inside a transaction and returns what create returns.
	 */
	static Object create(final Object o) throws Exception {
		return tx(new Job<Object>() {
			public Object run() throws Exception {
				return crud.create(o);
			}
		});
	}

	/**
	 * Entity rows become their names and projected rows, which arrive as Object arrays, become
	 * their printed form, for example [qd, QOps].
	 */
	static List<String> names(List<?> emps) {
		List<String> rt = new ArrayList<String>();
		for (Object o : emps) {
			rt.add(o instanceof Emp ? ((Emp) o).getName() : Arrays.toString((Object[]) o));
		}
		return rt;
	}

	@Test
	public void graphGetsIdsAndIsDeletedWithGrandchildren() throws Exception {
		login("ann", tenant1);
		final Project p = new Project();
		p.setName("Apollo");
		// The Step and Task constructors attach each object to its parent, so creating p saves all
		// three levels, as the id checks below show.
		new Step("sketch", new Task("design", p));
		new Step("weld", new Task("build", p));
		create(p);
		Task t = p.getTasks().get(0);
		// Ids get a prefix for each type, and the login above sets the creator recorded in the
		// maintain info.
		assertTrue(p.getId().startsWith("T-PRJ-"));
		assertTrue(t.getId().startsWith("T-TSK-"));
		assertTrue(t.getSteps().get(0).getId().startsWith("T-STP-"));
		assertEquals(MaintainInfo.STATUS_NEW, p.getMaintainInfo().getLifeCycleStatus());
		assertEquals("ann", t.getMaintainInfo().getCreator());

		tx(new Job<Object>() {
			public Object run() throws Exception {
				crud.deleteById(Project.class, p.getId());
				return null;
			}
		});
		// Counts through pcrud: zero steps left means deleting the project cascaded down to its
		// grandchildren.
		assertEquals(0, pcrud.queryCount(Step.class, EntityQuery.filterRule2EntityQuery("text=\"sketch\" | text=\"weld\"")));
	}

	@Test
	public void changeSetUpdatesAndAddsChildren() throws Exception {
		create(dept("d-upd", "Upd", new Emp("e-upd1", "ann", 30, null)));
		tx(new Job<Object>() {
			public Object run() throws Exception {
				Dept d = crud.find(Dept.class, "d-upd");
				Emp e = crud.find(Emp.class, "e-upd1");
				e.setAge(31);
				Emp n = new Emp("e-upd2", "new", 20, d);
				d.getEmps().add(n);
				// The change set marks the department as UPDATE and lists, under emps, one
				// existing child to update and one new child to create; op applies all of them in
				// this transaction.
				EntityPropertityItemStatus s = new EntityPropertityItemStatus(d, EntityPropertityItemStatus.UPDATE);
				s.getOpInfo().put("emps", Arrays.asList(new EntityPropertityItemStatus(e, EntityPropertityItemStatus.UPDATE),
						new EntityPropertityItemStatus(n, EntityPropertityItemStatus.CREATE)));
				return crud.op(s);
			}
		});
		assertEquals(31, crud.find(Emp.class, "e-upd1").getAge());
		assertEquals("Upd", crud.find(Emp.class, "e-upd2").getDept().getName());
	}

	@Test
	public void queriesFilterSortPageAndGroup() throws Exception {
		create(dept("d-q1", "QRD", new Emp("e-qa", "qa", 25, null), new Emp("e-qb", "qb", 35, null),
				new Emp("e-qc", "qc", 45, null)));
		create(dept("d-q2", "QOps", new Emp("e-qd", "qd", 50, null)));
		EntityQuery all = EntityQuery.filterRule2EntityQuery("name~=\"q*\"");
		// +name sorts ascending by name.
		List<SortFieldInfo> byName = EntityQuery.parseSortFieldInfoList("+name");

		assertEquals(Arrays.asList("qb", "qc"), names(crud.query(Emp.class,
				EntityQuery.filterRule2EntityQuery("age>30 & dept.name=\"QRD\""), byName, (List<String>) null)));
		// (numPerPage, curPage): the second page of two
		assertEquals(Arrays.asList("qc", "qd"), names(crud.query(Emp.class, all, byName, 2, 1)));
		// With projection and one row per page, page 3 counted from zero is the fourth name in
		// order, qd, returned as an array with its department name.
		assertEquals(Arrays.asList("[qd, QOps]"),
				names(crud.query(Emp.class, all, byName, Arrays.asList("name", "dept.name"), 1, 3)));
		assertEquals(4, crud.queryCount(Emp.class, all));
		// Grouping by dept.name gives one row per department, QRD and QOps, so the count is 2 and
		// not 4.
		assertEquals(2, crud.queryCount(Emp.class, all, null, Arrays.asList("dept.name", "count(id)"),
				Arrays.asList("dept.name"), null));
		assertEquals("e-qd", crud.querySingle(Emp.class, EntityQuery.createExactQuery("name", "qd")).getId());
		// doRepeatQuery counts rows holding the value; giving the row's own id excludes it, so qa
		// repeats 0 times for e-qa.
		assertEquals(1, crud.doRepeatQuery(Emp.class, "name", "qa", null));
		assertEquals(0, crud.doRepeatQuery(Emp.class, "name", "qa", "e-qa"));
		// Fetching with the emps relation makes the list readable after the call returns.
		assertEquals(3, ((Dept) crud.find(Dept.class, "d-q1", Arrays.asList("emps"))).getEmps().size());
	}

	@Test
	public void referencedObjectIsNotDeleted() throws Exception {
		final Skill k = new Skill();
		k.setId("k-dep");
		k.setName("java");
		create(k);
		Emp e = new Emp("e-dep", "dep", 30, null);
		e.getSkills().add(k);
		create(dept("d-dep", "Dep", e));
		// Employee e-dep still refers to the skill, so the delete fails with CASCADE_ERROR and the
		// skill remains.
		try {
			tx(new Job<Object>() {
				public Object run() throws Exception {
					crud.delete(crud.find(Skill.class, "k-dep"));
					return null;
				}
			});
			fail();
		} catch (EntityCRUDException ex) {
			assertEquals(EntityCRUDException.CASCADE_ERROR, ex.getErrorType());
		}
		assertNotNull(crud.find(Skill.class, "k-dep"));
	}

	@Test
	public void relationsKeepBothSides() throws Exception {
		create(dept("d-r1", "R1", new Emp("e-r", "mover", 30, null)));
		create(dept("d-r2", "R2"));
		tx(new Job<Object>() {
			public Object run() throws Exception {
				// Adding e-r to d-r2's emps also sets its dept and removes it from d-r1, as the
				// next two assertions check.
				return crud.addRelation(crud.find(Dept.class, "d-r2"), "emps", crud.find(Emp.class, "e-r"));
			}
		});
		assertEquals("R2", crud.find(Emp.class, "e-r").getDept().getName());
		assertEquals(0, crud.find(Dept.class, "d-r1").getEmps().size());
		try {
			tx(new Job<Object>() {
				public Object run() throws Exception {
					// Removing the relation would leave the employee without a department, so it
					// fails with DEPEDENCY_ERROR.
					return crud.delRelation(crud.find(Dept.class, "d-r2"), "emps", crud.find(Emp.class, "e-r"));
				}
			});
			fail("an employee needs a department");
		} catch (EntityCRUDException ex) {
			assertEquals(EntityCRUDException.DEPEDENCY_ERROR, ex.getErrorType());
		}
	}

	/**
	 * Returns the check message for a value, or null when it passes. id names the row being
	 * edited, so its own stored value does not count as a repeat.
	 */
	static String message(EntityUIPropertyInfo epi, Object v, Object id) {
		try {
			crud.check(epi, v, id, true);
			return null;
		} catch (ValidateException e) {
			return e.getMessage();
		}
	}

	@Test
	public void valuesAreConvertedAndChecked() throws Exception {
		Locale old = Locale.getDefault();
		// Messages and number formats can depend on the default locale, so it is fixed to US here
		// and restored in finally.
		Locale.setDefault(Locale.US);
		try {
			// restoreField parses text into the field's type, and convertField formats a value
			// back into text.
			assertEquals(12.5, crud.restoreField(Dept.class, "budget", "12.5"));
			assertEquals("3", crud.convertField(Emp.class, "age", 3));
			try {
				crud.restoreField(Emp.class, "age", "x");
				fail();
			} catch (ConvertException e) {
				assertEquals("x is not a valid int", e.getMessage());
			}
			EntityInfoPoolService pool = (EntityInfoPoolService) crud.getEntityFullInfoPool();
			EntityUIInfo dept = pool.getEntityUIInfo(Dept.class);
			assertEquals("a value is required", message(dept.getEntityUIPropertyInfo("name"), null, null));
			assertEquals("sales is not in the form Capitalized", message(dept.getEntityUIPropertyInfo("name"), "sales", null));
			assertEquals("-5 is less than the smallest value allowed, 0", message(dept.getEntityUIPropertyInfo("budget"), -5.0, null));
			EntityUIPropertyInfo pname = pool.getEntityUIInfo(Project.class).getEntityUIPropertyInfo("name");
			assertEquals("length 1 is less than the shortest allowed, 2", message(pname, "A", null));
			Project p = new Project();
			p.setName("Unique1");
			create(p);
			assertEquals("Unique1 is already taken", message(pname, "Unique1", null));
			assertEquals(null, message(pname, "Unique1", p.getId()));
		} finally {
			Locale.setDefault(old);
		}

		// Registered under the filter that the holder's target names, so check finds this
		// validator by that filter and passes on its message.
		CrudStack.esm.registerService(IEntityValidator.class.getName(), "(name=budgetcheck)", new IEntityValidator() {
			public void validate(Object entity, Map<String, Object> data) throws ValidateException {
				if (((Dept) entity).getBudget() < 0) {
					throw new ValidateException("negative budget");
				}
			}
		});
		Map<String, Object> holder = new HashMap<String, Object>();
		holder.put("target", "(name=budgetcheck)");
		Dept d = new Dept();
		d.setBudget(-1);
		try {
			crud.check(d, holder);
			fail();
		} catch (ValidateException e) {
			assertEquals("negative budget", e.getMessage());
		}
	}

	@Test
	public void customOperationSetsFields() throws Exception {
		final Dept d = dept("d-op", "Op");
		d.setBudget(500);
		create(d);
		tx(new Job<Object>() {
			public Object run() throws Exception {
				Operation op = new Operation();
				op.setId("op-freeze");
				op.setName("freeze");
				OperationFieldContraint c = new OperationFieldContraint();
				c.setId("ofc-budget");
				c.setFieldName("budget");
				// Type 1 sets the field to the literal toValue, here 0, when the operation runs.
				c.setToType(1);
				c.setToValue("0");
				c.setOperation(op);
				op.getOperationFieldContraints().add(c);
				ResourceType rt = new ResourceType();
				rt.setId("rt-dept");
				rt.setEntityType(Dept.class.getName());
				rt.getOperations().add(op);
				pcrud.create(op);
				return pcrud.create(rt);
			}
		});
		tx(new Job<Object>() {
			public Object run() throws Exception {
				Operation op = crud.queryOperation(Dept.class.getName(), "freeze");
				// The constraint becomes the update.budget action. The target value is converted
				// to the field's double type under update.budget-to, and the operation's name is
				// stored under cpxOp.
				EntityPermission ep = crud.updateOperation(op, new EntityPermission(d, new String[0]), null);
				assertEquals("update.budget", ep.getActions());
				assertEquals(0.0, ep.getComplexOperationTargetMap().get("update.budget-to"));
				assertEquals("freeze", ep.getComplexOperationTargetMap().get("cpxOp"));
				crud.doOperationByIds(Dept.class, Arrays.asList("d-op"), op, null);
				// an operation without field constraints
				Operation plain = new Operation();
				plain.setName("touch");
				// A null constraint list must be accepted by both services.
				plain.setOperationFieldContraints(null);
				crud.doOperationByIds(Dept.class, Arrays.asList("d-op"), plain, null);
				pcrud.doOperationByIds(Dept.class, Arrays.asList("d-op"), plain, null);
				return null;
			}
		});
		assertEquals(0.0, crud.find(Dept.class, "d-op").getBudget(), 0);
		// a target value whose expression does not parse stops the operation
		OperationFieldContraint bad = new OperationFieldContraint();
		bad.setFieldName("budget");
		// Type 6 takes the value from an expression; 1 + does not parse, so both services throw
		// IllegalArgumentException.
		bad.setToType(6);
		bad.setToValue("1 +");
		Operation broken = new Operation();
		broken.setName("broken");
		broken.getOperationFieldContraints().add(bad);
		for (IEntityCRUDService s : Arrays.asList(crud, pcrud)) {
			try {
				s.updateOperation(broken, new EntityPermission(d, new String[0]), null);
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		// Only rt-dept was created, and there are no delegate authorizations.
		assertEquals(1, crud.queryAllResourceType().size());
		assertEquals(0, crud.queryAllDelegateAuth().size());
	}

	@Test
	public void listenersSeeAndVetoOperations() throws Exception {
		final List<String> events = new ArrayList<String>();
		// Records each callback; a before hook that throws vetoes the create.
		crud.registerEntityCRUDListener(Skill.class.getName(), new IEntityCRUDListener() {
			public void beforeCRUDEvent(EntityPropertityItemStatus s) throws EntityCRUDException {
				events.add("before " + ((Skill) s.getItem()).getName());
				if ("bad".equals(((Skill) s.getItem()).getName())) {
					throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "no bad skills");
				}
			}

			public void afterCRUDEvent(EntityPropertityItemStatus s) {
				events.add("after");
			}

			public void afterCRUDSuccessEvent(EntityPropertityItemStatus s, List<EntityPermissionExcuteStatus> done) {
				events.add("success " + done.get(0).getPermission().getActions());
			}
		});
		Skill k = new Skill();
		k.setId("k-good");
		k.setName("good");
		create(k);
		k = new Skill();
		k.setId("k-bad");
		k.setName("bad");
		try {
			create(k);
			fail();
		} catch (EntityCRUDException e) {
			// The message ends with the error type, -3 for GENERAL_ERROR.
			assertEquals("no bad skills, errorType=-3", e.getMessage());
		}
		// The vetoed create gets its before callback but neither after nor success.
		assertEquals(Arrays.asList("before good", "after", "success create", "before bad"), events);
	}
}
