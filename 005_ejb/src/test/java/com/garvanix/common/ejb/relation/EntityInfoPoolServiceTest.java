/*
 * Checks the metadata EntityInfoPoolService builds from the JPA and UI annotations of the sample
 * entities. The pool is started either by jseInit on a class list, or by activate, which reads
 * class names from a PersistenceUnitInfoImp bound in a JNDI mock and registers the pool there.
 * Activation writes the unit's UI description as XML under the configuration root, and an edited
 * copy saved under another unit's name overrides that unit's annotations. EntityCRUDService then
 * serves the same pool.
 */
package com.garvanix.common.ejb.relation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.annotations.ejb.ui.EditStyleType;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.impl.PersistenceUnitInfoImp;
import com.garvanix.common.ejb.impl.SimpleRegisterServiceImp;
import com.garvanix.common.ejb.manage.EntityCRUDService;
import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.ejb.manage.EntityUIPropertyInfo;
import com.garvanix.common.ejb.manage.EntityUIUintInfo;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Skill;
import com.garvanix.common.ejb.sample.TestConf;
import com.garvanix.common.i18n.impl.I18nServiceImp;
import com.garvanix.common.util.EqualUtil;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.junit.Test;

public class EntityInfoPoolServiceTest {

	/**
	 * A new mutable list on each call, so no list handed to the pool is shared between tests.
	 */
	static List<Class> classes() {
		return new ArrayList<Class>(Arrays.<Class> asList(Emp.class, Dept.class, Skill.class));
	}

	@Test
	public void metadataFromAnnotations() throws Exception {
		EntityInfoPoolService pool = new EntityInfoPoolService();
		I18nServiceImp i18n = new I18nServiceImp();
		pool.jseInit(classes(), null, i18n);

		// Emp is listed first but ordered last, after Dept and Skill, which it refers to.
		assertEquals(Arrays.<Class> asList(Dept.class, Skill.class, Emp.class), pool.getOrderedClasses());
		EntityRelation dept = pool.getEntityInfo(Emp.class).getRelation("dept");
		// Bidirectional because Dept.emps is mapped by "dept"; the inverse relation is found under
		// that name.
		assertTrue(dept.isBidirectional());
		assertEquals("emps", pool.fetchInverseRelation(dept).getName());

		EntityUIInfo ui = pool.getEntityUIInfo(Dept.class);
		// Group, sort points and relation edit style come from Dept's @EntityUI and
		// @EntityUIRelation; the detail points match the properties of its "basic" group.
		assertEquals("org", ui.getGroup());
		assertEquals("name", ui.getSortPoints()[0].getField());
		assertFalse(ui.getSortPoints()[1].isASC());
		assertArrayEquals(new String[] { "id", "name", "budget" }, ui.getDetailPoints());
		assertEquals(EditStyleType.INLINE, ui.getRelationEditStyleMap().get("emps"));
		EntityUIPropertyInfo name = ui.getEntityUIPropertyInfo("name");
		// required and maxlen 40 follow from @Column(nullable = false, length = 40); the regex
		// [A-Z].* matches "Sales".
		assertTrue(name.getRequired());
		assertEquals(40, name.getMaxlen());
		assertTrue(name.getFormatedRegex().matcher("Sales").matches());
		// The maxvalue string "1000000" comes back as the double 1000000.0.
		assertEquals(1000000.0, ui.getEntityUIPropertyInfo("budget").getFormatedMaxValue());
		assertSame(name, pool.resolveEntityUIPropertity(Emp.class, "dept.name"));

		// labels merged into the global i18n namespace of the entity
		assertEquals("Dept name", pool.i18n(Dept.class, "name", i18n, Locale.US));
		// The zh_CN label sits in the global namespace keyed by the entity's class name, and group
		// labels under "$group/<name>".
		assertEquals("部门名称", i18n.getGlobalString(Dept.class.getName(), "name", Locale.CHINA));
		assertEquals("Basic", i18n.getGlobalString(Dept.class.getName(), "$group/basic", Locale.US));
		// a key through no property keeps its rest
		assertEquals("name", pool.i18n(Emp.class, "foo.name", i18n, Locale.US));
		assertEquals("name", pool.i18nNotAppendOwneri18(Emp.class, "foo.name", i18n, Locale.US));

		// defaults of an entity without @EntityUI
		EntityUIInfo emp = pool.getEntityUIInfo(Emp.class);
		// The defaults list id, name, age, hired and version, leaving out the relations dept and
		// skills.
		assertArrayEquals(new String[] { "id", "name", "age", "hired", "version" }, emp.getSearchPoints());
		// Required because Emp's @ManyToOne sets optional = false.
		assertTrue(emp.getEntityUIPropertyInfo("dept").getRequired());

		// property access along paths
		Emp e = new Emp("e1", "ann", 30, new Dept());
		// Writes into the Dept that e already holds; resolving the same path reads it back.
		pool.updatePropertityOrMapValue(e, "dept.name", "RD");
		assertEquals("RD", pool.resolvePropertityValue(e, "dept.name"));
		assertEquals(String.class, pool.resolvePropertity(Emp.class, "dept.name").getType());
	}

	/**
	 * Entity seen only by this test: a table-level unique constraint on code and an embedded
	 * MaintainInfo.
	 */
	@Entity
	@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "code" }))
	public static class Office {
		@Id
		public String id;
		public String code;
		@Embedded
		public MaintainInfo maintainInfo;
	}

	@Test
	public void tableConstraintsAndEmbeddables() throws Exception {
		EntityInfoPoolService pool = new EntityInfoPoolService();
		pool.jseInit(new ArrayList<Class>(Arrays.<Class> asList(Office.class)), null, new I18nServiceImp());
		assertEquals("code", pool.getEntityInfo(Office.class).getUniqueConstraints()[0].getName());
		// The embedded MaintainInfo gets an entry of its own, with no simple id property.
		assertNull(pool.getEntityInfo(MaintainInfo.class).getSimpleIdProperty());
	}

	/**
	 * Names the three sample classes in a PersistenceUnitInfoImp bound under the unit's name, sets
	 * the pool's fields directly, activates it, and checks that it registered itself in the same
	 * JNDI mock.
	 */
	EntityInfoPoolService activated(String unit, IEasyServiceConfAdmin conf, IEasyObjectXMLTransformer xtf)
			throws Exception {
		PersistenceUnitInfoImp pui = new PersistenceUnitInfoImp();
		List<String> names = new ArrayList<String>();
		for (Class c : classes()) {
			names.add(c.getName());
		}
		pui.setManagedClassNames(names);
		pui.setClassLoader(getClass().getClassLoader());
		SimpleRegisterServiceImp jndi = SimpleRegisterServiceImp.getMock();
		jndi.rebind("java:comp/env/pui/" + unit, pui);
		EntityInfoPoolService pool = new EntityInfoPoolService();
		pool.unit = unit;
		pool.jndictx = jndi;
		pool.confAdmin = conf;
		pool.xtf = xtf;
		pool.i18nService = new I18nServiceImp();
		pool.activate(null);
		assertSame(pool, jndi.lookup("java:comp/env/eninfopool/" + unit));
		return pool;
	}

	@Test
	public void activateWithUnitXml() throws Exception {
		IEasyServiceConfAdmin conf = TestConf.confAdmin();
		IEasyObjectXMLTransformer xtf = (IEasyObjectXMLTransformer) EasyServiceManagerImpMock
				.prepareMock("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl");
		// the configured unit gets its UI description written to es-eui/exported.xml
		File exported = new File(conf.getConfRoot(), "es-eui/exported.xml");
		// Removed first so the read below sees the file this activation writes, not one left by an
		// earlier run.
		exported.delete();
		activated("exported", conf, xtf);
		String xml = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
		assertTrue(xml.contains("<entityUIInfo name=\"" + Dept.class.getName() + "\""));

		// edited, it overrides the annotations of unit u1
		xml = xml.replace("maxlen=\"40\"", "maxlen=\"12\"").replace(
				"<summaryPoints>\n\t\t\t\t<item>name</item>\n", "<summaryPoints>\n");
		Files.write(new File(conf.getConfRoot(), "es-eui/u1.xml").toPath(), xml.getBytes("UTF-8"));
		EntityInfoPoolService pool = activated("u1", conf, xtf);
		EntityUIInfo ui = pool.getEntityUIInfo(Dept.class);
		assertEquals(12, ui.getEntityUIPropertyInfo("name").getMaxlen());
		assertArrayEquals(new String[] { "budget" }, ui.getSummaryPoints());
		assertEquals("org", ui.getGroup());

		// what the CRUD service tells UIs about the unit
		EntityCRUDService crud = new EntityCRUDService();
		// init on unit u1 reaches the pool activated() registered, as the assertSame checks.
		crud.init("u1", EasyServiceManagerImpMock.getMock());
		assertSame(pool, crud.getEntityFullInfoPool());
		assertEquals(pool.getOrderedClasses(), crud.getAllEntities());
		assertSame(ui, crud.getAllEntityUIInfos().get(Dept.class));
		// getEntityUIUnitInfo returns XML text, parsed back with the same transformer to check the
		// unit name and the edited maxlen.
		EntityUIUintInfo unit = (EntityUIUintInfo) xtf.parse(
				new ByteArrayInputStream(crud.getEntityUIUnitInfo().getBytes("UTF-8")), EntityUIUintInfo.class);
		assertEquals("u1", unit.getUnit());
		assertEquals(12, unit.getUiInfos().get(Dept.class.getName()).getEntityUIPropertyInfo("name").getMaxlen());

		// entities compare by id
		Dept a = new Dept();
		a.setId("d1");
		Dept b = new Dept();
		b.setId("d1");
		assertTrue(EqualUtil.getDefault().equals(a, b));
		b.setId("d2");
		assertFalse(EqualUtil.getDefault().equals(a, b));
	}
}
