/*
 * Stores task status logs in a dedicated Lucene index under the configuration root, with four
 * untokenized fields: date, task, status and recordTimestamp. start must run before log or any
 * query, because it builds and opens luceneService; the component lifecycle calls start on
 * activation and stop on deactivation. log appends one entry per call, and the query methods read
 * entries back by exact task name sorted on the date field. On first use the index is seeded with
 * a single $system_init entry.
 */
package com.garvanix.common.ejb.lucene.task.imp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.basic.StringDateConverter;
import com.garvanix.common.ejb.lucene.FieldMapping;
import com.garvanix.common.ejb.lucene.LuceneIndexConfig;
import com.garvanix.common.ejb.lucene.imp.LuceneServiceImp;
import com.garvanix.common.ejb.lucene.task.ITaskLogService;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.log.ILog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.osgi.service.component.ComponentContext;

@EasyService
public class TaskLogService implements ITaskLogService {
	public ILog getLog() {
		return log;
	}

	public void setLog(ILog log) {
		this.log = log;
	}

	/**
	 * Resolved relative to confAdmin.getConfRoot() in start.
	 */
	String path = "luceneTaskLog";
	LuceneServiceImp luceneService;
	@ESRef
	ILog log;

	@ESRef
	IEasyServiceConfAdmin confAdmin;

	protected void activate(ComponentContext ctx) throws IOException {
		start();
	}

	protected void deactivate(ComponentContext ctx) throws IOException {
		stop();
	}

	public void start() throws IOException {
		LuceneIndexConfig config = new LuceneIndexConfig();
		config.setMaxFieldLength(4096);
		config.setLuceneIndexLocation(new File(confAdmin.getConfRoot(), path).getAbsolutePath());

		List<FieldMapping> fieldMappingList = new ArrayList<FieldMapping>();
		// Both date fields are converted to and from strings by StringDateConverter and indexed
		// with type STRING.
		FieldMapping datefm = new FieldMapping("date", "date", StringDateConverter.class.getName(), "STRING");
		FieldMapping taskfm = new FieldMapping("task", "task");
		FieldMapping statusfm = new FieldMapping("status", "status");
		FieldMapping recordTimestampfm = new FieldMapping("recordTimestamp", "recordTimestamp",
				StringDateConverter.class.getName(), "STRING");
		// Untokenized fields keep whole values, so the exact query on task matches the full task
		// name.
		datefm.setIndex("UN_TOKENIZED");
		taskfm.setIndex("UN_TOKENIZED");
		statusfm.setIndex("UN_TOKENIZED");
		recordTimestampfm.setIndex("UN_TOKENIZED");

		// This order fixes the positions in each Object[] row: 0 date, 1 task, 2 status, 3
		// recordTimestamp. Both insert and the result casts below rely on it.
		fieldMappingList.add(datefm);
		fieldMappingList.add(taskfm);
		fieldMappingList.add(statusfm);
		fieldMappingList.add(recordTimestampfm);
		config.setFieldMappingList(fieldMappingList);
		luceneService = new LuceneServiceImp(config);
		luceneService.open();
		// The seed entry is inserted only when none exists, so a restart does not duplicate it. A
		// ConvertException is printed and start still completes.
		if (luceneService.queryCount(EntityQuery.createExactQuery("task", "$system_init")) <= 0) {
			try {
				luceneService.insert(new Object[] { new Date(), "$system_init", "init", new Date() });
				luceneService.commit();
			} catch (ConvertException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each entry is committed and optimized at once so queries see it immediately. Failures are
	 * logged rather than thrown, so a logging error never aborts the calling indexing task.
	 */
	public void log(String task, String status, Date recordTimestamp) {
		Date d = new Date();
		log.info("任务" + task + ":" + status);
		try {
			luceneService.insert(new Object[] { d, task, status, recordTimestamp });
			luceneService.commit();
			luceneService.optimize();
		} catch (Exception e) {
			log.error("insert log info error " + e.getMessage(), e);
		}
	}

	public List<TaskLogInfo> topLog(String task, final int topMax) throws IOException {
		EntityQuery query = EntityQuery.createExactQuery("task", task);
		try {
			// Passes topMax as the page size and 0 as the page number to the same query that
			// getTaskLogList uses.
			List<Object[]> qrt = luceneService.query(query,
					Arrays.asList(new SortFieldInfo("date", 0, false)), topMax,
					0);
			List<TaskLogInfo> rt = new ArrayList<TaskLogInfo>(qrt.size());
			for (Object[] fs : qrt) {
				TaskLogInfo ti = new TaskLogInfo((Date) fs[0], (String) fs[1], (String) fs[2]);
				ti.setRecordTimestamp((Date) fs[3]);
				rt.add(ti);
			}
			return rt;
		} catch (Throwable e) {
			// Every failure, including a bad cast of a stored field, reaches the caller as an
			// IOException.
			throw new IOException("get log info error " + e.getMessage(), e);
		}
	}

	@Override
	public long getTaskLogCount(String task) throws IOException {
		EntityQuery query = EntityQuery.createExactQuery("task", task);
		return luceneService.queryCount(query);
	}

	@Override
	public List<TaskLogInfo> getTaskLogList(String task, final int numPerpage, final int curpage)
			throws IOException {
		EntityQuery query = EntityQuery.createExactQuery("task", task);
		try {
			// The caller's numPerpage and curpage go straight to luceneService.query with the date
			// sort.
			List<Object[]> qrt = luceneService.query(query,
					Arrays.asList(new SortFieldInfo("date", 0, false)), numPerpage,
					curpage);
			List<TaskLogInfo> rt = new ArrayList<TaskLogInfo>(qrt.size());
			for (Object[] fs : qrt) {
				TaskLogInfo ti = new TaskLogInfo((Date) fs[0], (String) fs[1], (String) fs[2]);
				ti.setRecordTimestamp((Date) fs[3]);
				rt.add(ti);
			}
			return rt;
		} catch (Throwable e) {
			throw new IOException("get log info error " + e.getMessage(), e);
		}
	}

	public void stop() throws IOException {
		// Valid only after start has opened the index.
		luceneService.close();
	}
}
