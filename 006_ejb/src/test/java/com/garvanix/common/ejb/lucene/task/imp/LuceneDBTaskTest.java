/*
 * Tests the database task that copies BOOK_ROW into an index by its UPDATED timestamp, the task
 * log service that keeps run statuses on disk newest first, and the manager that schedules, stops
 * and restarts tasks. conf() clears the old task log, fills the table with five rows and starts
 * the log service. The luceneIndexList configuration gives the books task first and booksInMemory
 * second. Every test shares the table, the log service and the log directory.
 */
package com.garvanix.common.ejb.lucene.task.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.conf.impl.EasyServiceConfAdminImp;
import com.garvanix.common.ejb.impl.DataSourceServiceImp;
import com.garvanix.common.ejb.lucene.LuceneIndexConfig;
import com.garvanix.common.ejb.lucene.LuceneIndexListConfig;
import com.garvanix.common.ejb.lucene.imp.LuceneServiceImp;
import com.garvanix.common.ejb.lucene.task.ITaskLogService;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.log.imp.OSGILog;
import com.garvanix.easyservice.run.EasyServiceFwkStarter;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table BOOK_ROW of H2 indexed by database tasks; the task log in &lt;conf&gt;/luceneTaskLog.
 */
public class LuceneDBTaskTest {
	static DataSource ds;
	static TaskLogService tls;
	static LuceneIndexListConfig indexes;

	/**
	 * Runs each statement on one connection, closed even when a statement fails.
	 */
	static void sql(String... stmts) throws Exception {
		Connection c = ds.getConnection();
		try {
			for (String s : stmts) {
				c.createStatement().execute(s);
			}
		} finally {
			c.close();
		}
	}

	@BeforeClass
	public static void conf() throws Exception {
		File cfg = new File(LuceneDBTaskTest.class.getResource("/conf/server.xml").toURI());
		System.setProperty("GARVANIX_ES_CFG_PATH", cfg.getPath());
		// The log lives on disk, so it is cleared to keep earlier runs from changing counts and
		// resume points.
		EasyServiceFwkStarter.deleteAll(new File(cfg.getParentFile(), "luceneTaskLog"));
		DataSourceServiceImp.getMock();
		ds = EasyServiceManagerImpMock.getMock().getService(DataSource.class, "(name=jdbc/es006)");
		sql("create table BOOK_ROW(ID int primary key, UPDATED timestamp, TITLE varchar(80), AUTHOR varchar(40))",
				"insert into BOOK_ROW values(1, '2024-01-01 10:00:00', 'Lucene in Action', 'hatcher')",
				"insert into BOOK_ROW values(2, '2024-01-01 10:01:00', 'Java Concurrency in Practice', 'goetz')",
				"insert into BOOK_ROW values(3, '2024-01-01 10:02:00', 'Effective Java', 'bloch')",
				"insert into BOOK_ROW values(4, '2024-01-01 10:03:00', 'Lucene search basics', 'smith')",
				"insert into BOOK_ROW values(5, '2024-01-01 10:04:00', 'Practical search engines', 'smith')");
		tls = new TaskLogService();
		tls.confAdmin = EasyServiceConfAdminImp.getMock();
		tls.setLog(OSGILog.getMock());
		tls.start();
		indexes = tls.confAdmin.get("luceneIndexList", LuceneIndexListConfig.class);
	}

	static LuceneDBTask task(LuceneIndexConfig cfg) throws Exception {
		LuceneServiceImp lsi = new LuceneServiceImp(cfg);
		lsi.open();
		LuceneDBTask task = new LuceneDBTask();
		task.setLuceneService(lsi);
		task.setDataSource(ds);
		task.setIndexConfig(cfg);
		// Starting from time zero makes the first run read every row.
		task.setLastRecordTimestamp(new Date(0));
		task.setTaskLogService(tls);
		return task;
	}

	static Date at(String time) {
		// Turned into a plain Date, whose equals compares only the time, so it matches whatever
		// Date type the task returns.
		return new Date(Timestamp.valueOf(time).getTime());
	}

	static List<String> statuses(String task, int n) throws Exception {
		// Fixed at n entries; when the log has fewer lines, the missing ones stay null.
		String[] rt = new String[n];
		List<TaskLogInfo> tl = tls.topLog(task, n);
		for (int i = 0; i < tl.size(); i++) {
			rt[i] = tl.get(i).getStatus();
		}
		return Arrays.asList(rt);
	}

	@Test
	public void taskLogKeepsNewestFirst() throws Exception {
		tls.log("t5", "first", new Date(1000));
		// The pauses give each line a later write time than the one before.
		Thread.sleep(5);
		tls.log("t5", "second", new Date(2000));
		Thread.sleep(5);
		tls.log("t5", "third", new Date(3000));
		assertEquals(3, tls.getTaskLogCount("t5"));
		TaskLogInfo top = tls.topLog("t5", 1).get(0);
		assertEquals("third", top.getStatus());
		assertEquals(new Date(3000), top.getRecordTimestamp());
		assertTrue(top.getDate().getTime() > System.currentTimeMillis() - 60000);
		// Page size 2, page 1: the third line from the newest, which is the first one logged.
		List<TaskLogInfo> page = tls.getTaskLogList("t5", 2, 1);
		assertEquals(1, page.size());
		assertEquals("first", page.get(0).getStatus());
		// kept on disk: opened again, the log is still there and not seeded twice
		tls.stop();
		tls.start();
		assertEquals(3, tls.getTaskLogCount("t5"));
		// The system line written at the first start is not written again on reopening.
		assertEquals(1, tls.getTaskLogCount("$system_init"));
	}

	@Test
	public void incrementalSyncFromTable() throws Exception {
		LuceneIndexConfig cfg = indexes.configs.get(0);
		cfg.setLuceneIndexLocation(null);
		LuceneDBTask task = task(cfg);
		LuceneServiceImp lsi = (LuceneServiceImp) task.getLuceneService();
		task.run();
		assertEquals("执行完毕,完成记录5更新数0", task.getCurrentStatus());
		// progress logged every maxRecordPerCommit (2) rows, with the totals so far
		assertEquals(Arrays.asList("执行完毕,完成记录5更新数0", "完成记录4更新数0", "完成记录2更新数0", "开始运行"), statuses("books", 4));
		// The newest UPDATED among the rows read.
		assertEquals(at("2024-01-01 10:04:00"), task.getLastRecordTimestamp());

		assertEquals(2, lsi.queryCount(LuceneServiceImp.buildAllAndQuery("lucene")));
		List<Object[]> smiths = lsi.query(EntityQuery.createExactQuery("author", "smith"),
				Collections.singletonList(new SortFieldInfo("updated", 0, false)), Arrays.asList("id", "updated", "title"), 1, 1);
		assertEquals(1, smiths.size());
		assertArrayEquals(new Object[] { "4", at("2024-01-01 10:03:00"), "Lucene search basics" }, smiths.get(0));

		// Only row 3 is newer than the last timestamp, so the next run reads just that row,
		// replacing its entry, and the count stays 5.
		sql("update BOOK_ROW set TITLE='Effective Java Third Edition', UPDATED='2024-02-01 09:00:00' where ID=3");
		task.run();
		assertEquals("执行完毕,完成记录1更新数1", task.getCurrentStatus());
		assertEquals(5, lsi.queryCount(LuceneServiceImp.buildAllAndQuery(null)));
		assertEquals(1, lsi.queryCount(LuceneServiceImp.buildAllAndQuery("third edition")));
		assertEquals(at("2024-02-01 09:00:00"), task.getLastRecordTimestamp());
		assertEquals(at("2024-02-01 09:00:00"), tls.topLog("books", 1).get(0).getRecordTimestamp());
	}

	@Test
	public void managerSchedulesStopsRestarts() throws Exception {
		LuceneDBTaskManager m = new LuceneDBTaskManager();
		m.taskLogService = tls;
		LuceneDBTask task = task(indexes.configs.get(1));
		m.addTask(task);
		// addTask runs the task at once, and the first run writes two lines.
		waitDone(m, 2);
		assertEquals(1, m.getTaskList().size());
		assertEquals(3600, m.getTaskInfo("booksInMemory").getPeriod());
		assertTrue(m.getTaskInfo("booksInMemory").getCurrentStatus().startsWith("执行完毕,完成记录5"));
		assertEquals(5, task.getLuceneService().queryCount(LuceneServiceImp.buildAllAndQuery(null)));

		m.stopTask("booksInMemory");
		// Stopping cancels the scheduled future; starting gives the task a new one, which runs it
		// again.
		assertTrue(task.getScheduledFuture().isCancelled());
		m.startTask("booksInMemory");
		assertFalse(task.getScheduledFuture().isCancelled());
		waitDone(m, 4);
		// reschedula runs it a third time; each run adds two lines.
		m.reschedula("booksInMemory");
		waitDone(m, 6);
		// No row is newer than the first run's resume point, so the status counts no rows.
		assertEquals("执行完毕,完成记录0更新数0", m.getTaskInfo("booksInMemory").getCurrentStatus());
		// Page size 4, page 1 of the six lines newest first: the oldest two, from the first run,
		// with its start line last.
		List<TaskLogInfo> page = m.getTaskLogList("booksInMemory", 4, 1);
		assertEquals(2, page.size());
		assertEquals("开始运行", page.get(1).getStatus());
		m.deactivate(null);
	}

	@Test
	public void rescheduledRunWaitsForTheRunningOne() throws Exception {
		// inLog counts the runs inside log at once; most keeps the highest value seen.
		final AtomicInteger inLog = new AtomicInteger(), most = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		LuceneDBTask task = task(indexes.configs.get(1));
		// a task log that holds each run at its first line until released
		task.setTaskLogService((ITaskLogService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ITaskLogService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						// Calls other than log go to the shared log service; log calls are held
						// and never written.
						if (!m.getName().equals("log"))
							return m.invoke(tls, args);
						most.set(Math.max(most.get(), inLog.incrementAndGet()));
						while (release.getCount() > 0) {
							try {
								release.await();
							} catch (InterruptedException e) {
							}
						}
						inLog.decrementAndGet();
						return null;
					}
				}));
		LuceneDBTaskManager m = new LuceneDBTaskManager();
		m.addTask(task);
		// Wait until the first run is held inside log.
		while (most.get() == 0)
			Thread.sleep(10);
		m.reschedula("booksInMemory");
		// Gives a second run time to enter log if the reschedule started one beside the held run.
		Thread.sleep(300);
		release.countDown();
		m.deactivate(null);
		m.scheduledThreadPoolExecutor.awaitTermination(10, TimeUnit.SECONDS);
		// No two runs were ever inside log at the same time.
		assertEquals(1, most.get());
	}

	/** waits until the task has logged n lines and stopped running */
	static void waitDone(LuceneDBTaskManager m, int n) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (m.getTaskLogCount("booksInMemory") >= n && !m.getTaskInfo("booksInMemory").isRunning()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("task did not finish: " + m.getTaskInfo("booksInMemory").getCurrentStatus());
	}
}
