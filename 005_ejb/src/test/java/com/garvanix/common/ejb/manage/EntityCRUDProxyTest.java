/*
 * Pages through the three employees of department Px with an EntityCRUDProxy set to two rows per
 * page. The only employee on the last page is then deleted by its flag, and the totals must
 * shrink. A second proxy on Dept moves an employee to another department through the emps
 * relation, and both sides of the relation must change. Writes run inside CrudStack.tx.
 */
package com.garvanix.common.ejb.manage;

import static com.garvanix.common.ejb.sample.CrudStack.crud;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;

import com.garvanix.common.ejb.relation.IEntityInfoPool;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.reflect.ObjectRef;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Paging through the employees of one department with the proxy.
 */
public class EntityCRUDProxyTest {

	@Test
	public void pagesAndDeletesOnAShortLastPage() throws Exception {
		CrudStack.start();
		EntityCRUDServiceTest.create(EntityCRUDServiceTest.dept("d-px", "Px", new Emp("e-px1", "px1", 1, null),
				new Emp("e-px2", "px2", 2, null), new Emp("e-px3", "px3", 3, null)));
		final EntityCRUDProxy<Emp> px = new EntityCRUDProxy<Emp>((IEntityInfoPool) crud.getEntityFullInfoPool(), Emp.class);
		px.setEntityManager(EasyServiceManagerImpMock.getMock().getService(EntityManager.class, "(unit=crud)"));
		px.setNumPerPage(2);
		// A fresh proxy defaults to ten rows per page.
		assertEquals(10, new EntityCRUDProxy<Emp>((IEntityInfoPool) crud.getEntityFullInfoPool(), Emp.class).getNumPerPage());
		assertEquals(3, px.doCountQuery(EntityQuery.createExactQuery("dept.name", "Px")));
		// Three rows at two per page need two pages.
		assertEquals(2, px.getPageNum());
		px.gotoFirstPage();
		assertEquals(2, px.getCurPageObjects().size());
		px.gotoLastPage();
		// Pages count from 0, so the last of two pages is page 1, holding the third row.
		assertEquals(1, px.getCurPage());
		assertEquals(1, px.getCurPageObjects().size());
		// one flag for the one employee of the last page
		tx(new Job<Object>() {
			public Object run() throws Exception {
				// The flag list lines up with the rows of the current page; the single true marks
				// its one row for deletion.
				px.delInCurPage(Arrays.asList(new ObjectRef<Boolean>(true)));
				return null;
			}
		});
		assertEquals(2, px.getTotalSize());
		assertEquals(1, px.getPageNum());

		// an employee moves to another department through that department's proxy
		EntityCRUDServiceTest.create(EntityCRUDServiceTest.dept("d-pxa", "Pxa", new Emp("e-pxm", "pxm", 4, null)));
		EntityCRUDServiceTest.create(EntityCRUDServiceTest.dept("d-pxb", "Pxb"));
		final EntityCRUDProxy<Dept> dp = new EntityCRUDProxy<Dept>((IEntityInfoPool) crud.getEntityFullInfoPool(), Dept.class);
		dp.setEntityManager(px.getEntityManager());
		tx(new Job<Object>() {
			public Object run() throws Exception {
				// read makes d-pxb the proxy's current object, which addRelation then attaches the
				// employee to, as the assertions after the transaction show.
				dp.read("d-pxb");
				dp.addRelation(dp.getEntityInfo().getRelation("emps"), dp.find(Emp.class, "e-pxm"));
				return null;
			}
		});
		assertEquals("Pxb", crud.find(Emp.class, "e-pxm").getDept().getName());
		assertEquals(0, crud.find(Dept.class, "d-pxa").getEmps().size());
	}
}
