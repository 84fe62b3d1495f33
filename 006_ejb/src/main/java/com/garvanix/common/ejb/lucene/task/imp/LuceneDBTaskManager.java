/*
 * Keeps indexing tasks by name in insertion order and runs each one periodically on a shared
 * two-thread scheduled pool, starting immediately and repeating every period seconds taken from
 * the task info. stopTask cancels a schedule with interruption, startTask reschedules only a
 * cancelled one, and reschedula does both. Log queries are passed through to the injected
 * taskLogService, and deactivation shuts the pool down.
 */
package com.garvanix.common.ejb.lucene.task.imp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTask;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTaskManager;
import com.garvanix.common.ejb.lucene.task.ITaskLogService;
import com.garvanix.common.ejb.lucene.task.LuceneDBTaskInfo;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;

@EasyService
public class LuceneDBTaskManager implements ILuceneDBTaskManager {
	Map<String, ILuceneDBTask> taskMap = new LinkedHashMap<String, ILuceneDBTask>();
	/**
	 * At most two tasks index at once; other due runs wait. With fixed-rate scheduling, a run
	 * longer than its period delays the next run instead of overlapping it.
	 */
	ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);

	public void addTask(ILuceneDBTask task) {
		// A duplicate name replaces the map entry, but the earlier task's schedule keeps running
		// because its future is not cancelled.
		taskMap.put(task.getName(), task);
		ScheduledFuture sf = scheduledThreadPoolExecutor.scheduleAtFixedRate(task, 0 /* initialDelay */
		, task.getTaskInfo().getPeriod(), TimeUnit.SECONDS);
		task.setScheduledFuture(sf);
	}

	@Override
	public List<LuceneDBTaskInfo> getTaskList() {
		List<LuceneDBTaskInfo> tis = new ArrayList<LuceneDBTaskInfo>();
		for (ILuceneDBTask lt : taskMap.values()) {
			// The casts here and in the lookups below require every task to be a LuceneDBTask, or
			// ClassCastException is thrown.
			tis.add(((LuceneDBTask) lt).taskInfo);
		}
		return tis;
	}

	@Override
	public LuceneDBTaskInfo getTaskInfo(String name) {
		LuceneDBTask task = (LuceneDBTask) taskMap.get(name);
		return task == null ? null : task.taskInfo;
	}

	public void startTask(String name) {
		LuceneDBTask task = (LuceneDBTask) taskMap.get(name);
		// An unknown name throws NullPointerException. A schedule that is not cancelled is left
		// alone, so repeated calls never schedule a task twice.
		if (task.getScheduledFuture().isCancelled()) {
			ScheduledFuture sf = scheduledThreadPoolExecutor.scheduleAtFixedRate(task, 0 /* initialDelay */
			, task.taskInfo.getPeriod(), TimeUnit.SECONDS);
			task.setScheduledFuture(sf);
		}
	}

	public void stopTask(String name) {
		ILuceneDBTask task = taskMap.get(name);
		// cancel(true) also interrupts a run in progress, which LuceneDBTask checks after each
		// row.
		task.getScheduledFuture().cancel(true);
	}

	public void reschedula(String name) {
		// Produces a fresh schedule that runs immediately and uses the period currently held in
		// the task info.
		stopTask(name);
		startTask(name);
	}

	protected void deactivate(ComponentContext ctx) {
		// Interrupts running tasks and discards pending runs; the pool cannot be reused
		// afterwards.
		scheduledThreadPoolExecutor.shutdownNow();

	}

	@ESRef
	ITaskLogService taskLogService;

	@Override
	public long getTaskLogCount(String task) throws IOException {
		return taskLogService.getTaskLogCount(task);
	}

	@Override
	public List<TaskLogInfo> getTaskLogList(String task, int numPerpage, int curpage) throws IOException {
		return taskLogService.getTaskLogList(task, numPerpage, curpage);
	}
}
