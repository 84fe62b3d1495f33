/*
 * Declares operations that register database indexing tasks, control them by task name, and read
 * back their info and paged log entries.
 */
package com.garvanix.common.ejb.lucene.task;

import java.io.IOException;
import java.util.List;

public interface ILuceneDBTaskManager {

	public void addTask(ILuceneDBTask task);

	public void stopTask(String taskName);

	public void startTask(String taskName);

	public void reschedula(String taskName);

	public  List<LuceneDBTaskInfo> getTaskList();

	public  LuceneDBTaskInfo getTaskInfo(String taskName);
	
	/**
	 * Both log queries may throw IOException, so callers must handle storage failures.
	 */
	public long getTaskLogCount(String taskName) throws IOException;
	
	List<TaskLogInfo> getTaskLogList(String taskName, int numPerPage, int curPage) throws IOException;
}
