/*
 * Checks that the starter reads the luceneIndexList configuration, registers each index as a
 * search service under its name, and fills it through its database task. Registration goes through
 * a proxied bundle context that records services by name and removes them on unregister, so the
 * test can see what activation and deactivation did. The index on disk keeps its rows and task log
 * between starts, while the one in memory is filled again from the first row.
 */
package com.garvanix.common.ejb.lucene.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.conf.impl.EasyServiceConfAdminImp;
import com.garvanix.common.ejb.impl.DataSourceServiceImp;
import com.garvanix.common.ejb.lucene.ILuceneSearcherService;
import com.garvanix.common.ejb.lucene.ILuceneService;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTaskManager;
import com.garvanix.common.ejb.lucene.task.ITaskLogService;
import com.garvanix.common.log.imp.OSGILog;
import com.garvanix.easyservice.run.EasyServiceFwkStarter;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * The conf point luceneIndexList of conf/server.xml: an index on disk and one in memory (no location), each
 * registered as a search service and filled by its database task; on disk the index resumes from the task log.
 */
public class LuceneIndexServiceStarterTest {
	/**
	 * Services by registered name, in registration order, written by the bundle context proxy.
	 */
	final Map<String, ILuceneService> registered = new LinkedHashMap<String, ILuceneService>();

	/** a component context whose bundle context keeps what is registered */
	ComponentContext context() {
		final BundleContext bc = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BundleContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// Every call to the bundle context must be a registration under both
						// service interfaces, with the name in the properties.
						assertArrayEquals(new String[] { ILuceneService.class.getName(), ILuceneSearcherService.class.getName() },
								(String[]) args[0]);
						final String name = (String) ((Dictionary) args[2]).get("name");
						registered.put(name, (ILuceneService) args[1]);
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServiceRegistration.class },
								new InvocationHandler() {
									public Object invoke(Object proxy, Method m, Object[] args) {
										// unregister is the only call expected on a registration;
										// it removes the entry recorded above.
										assertEquals("unregister", m.getName());
										registered.remove(name);
										return null;
									}
								});
					}
				});
		return (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ComponentContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// Every method of the component context returns the same bundle context.
						return bc;
					}
				});
	}

	LuceneIndexServiceStarter starter(EasyServiceManagerImpMock esm) {
		LuceneIndexServiceStarter s = new LuceneIndexServiceStarter();
		// The dependencies are set directly on the fields; the task log and task manager are built
		// from their class names.
		s.confAdmin = EasyServiceConfAdminImp.getMock();
		s.jndiCtx = esm.getService(Context.class, "(type=simple)");
		s.log = OSGILog.getMock();
		s.taskLogService = (ITaskLogService) EasyServiceManagerImpMock.prepareMock("com.garvanix.common.ejb.lucene.task.imp.TaskLogService");
		s.taskManager = (ILuceneDBTaskManager) EasyServiceManagerImpMock.prepareMock("com.garvanix.common.ejb.lucene.task.imp.LuceneDBTaskManager");
		return s;
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, until the task has logged at least
	 * logLines lines and is no longer running.
	 */
	void waitDone(ILuceneDBTaskManager m, String task, int logLines) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (m.getTaskLogCount(task) >= logLines && !m.getTaskInfo(task).isRunning()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(task + " did not finish: " + m.getTaskInfo(task).getCurrentStatus());
	}

	@Test
	public void indexesFromTheConfiguration() throws Exception {
		File cfg = new File(getClass().getResource("/conf/server.xml").toURI());
		System.setProperty("GARVANIX_ES_CFG_PATH", cfg.getPath());
		// Clearing the task log and the index on disk keeps an earlier run's progress from making
		// this first start resume.
		EasyServiceFwkStarter.deleteAll(new File(cfg.getParentFile(), "luceneTaskLog"));
		EasyServiceFwkStarter.deleteAll(new File(cfg.getParentFile(), "index"));
		DataSourceServiceImp.getMock();
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		Connection c = esm.getService(DataSource.class, "(name=jdbc/es006)").getConnection();
		c.createStatement().execute("create table BOOK_ROW(ID int primary key, UPDATED timestamp, TITLE varchar(80), AUTHOR varchar(40))");
		c.createStatement().execute("insert into BOOK_ROW values(1, '2024-01-01 10:00:00', 'Lucene in Action', 'hatcher'),"
				+ "(2, '2024-01-01 10:01:00', 'Effective Java', 'bloch'), (3, '2024-01-01 10:02:00', 'Java Puzzlers', 'bloch')");
		c.close();

		LuceneIndexServiceStarter s = starter(esm);
		s.activate(context());
		assertEquals("[books, booksInMemory]", registered.keySet().toString());
		waitDone(s.taskManager, "books", 3);
		waitDone(s.taskManager, "booksInMemory", 2);
		// Of the three rows, two have Java in their title.
		assertEquals(2, registered.get("books").queryCount(LuceneServiceImp.buildAllAndQuery("java")));
		assertEquals(3, registered.get("booksInMemory").queryCount(LuceneServiceImp.buildAllAndQuery(null)));
		// The books index lives on disk under index/books, beside the configuration.
		assertTrue(new File(cfg.getParentFile(), "index/books").isDirectory());
		s.deactivate(null);
		assertTrue("unregistered", registered.isEmpty());

		// started again: the index on disk goes on from the last logged row, the one in memory from the first
		s = starter(esm);
		s.activate(context());
		// The task log persists on disk, so the counts go on from the first start: two more lines
		// for each task.
		waitDone(s.taskManager, "books", 5);
		waitDone(s.taskManager, "booksInMemory", 4);
		// No row is newer than the logged timestamp, so the status counts 0 rows, yet the index on
		// disk still holds all 3.
		assertEquals("执行完毕,完成记录0更新数0", s.taskManager.getTaskInfo("books").getCurrentStatus());
		assertEquals(3, registered.get("books").queryCount(LuceneServiceImp.buildAllAndQuery(null)));
		// The index in memory started empty and read all 3 rows again.
		assertEquals("执行完毕,完成记录3更新数0", s.taskManager.getTaskInfo("booksInMemory").getCurrentStatus());
		assertEquals(3, registered.get("booksInMemory").queryCount(LuceneServiceImp.buildAllAndQuery(null)));
	}
}
