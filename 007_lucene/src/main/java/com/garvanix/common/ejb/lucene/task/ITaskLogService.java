/*
 * Declares a service that stores log messages per task name, with start and stop methods and
 * queries that read entries back, any of which may throw IOException.
 */
package com.garvanix.common.ejb.lucene.task;

import com.garvanix.common.log.ILog;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface ITaskLogService {

	public void start() throws IOException;

	/**
	 * Unlike the other methods here, log declares no checked exception.
	 */
	public void log(String taskName, String logMsg, Date date);

	public List<TaskLogInfo> topLog(String taskName, int topCount) throws IOException;

	public long getTaskLogCount(String taskName) throws IOException;
	
	public List<TaskLogInfo> getTaskLogList(String taskName, int numPerPage, int curPage) throws IOException;
	
	public void stop() throws IOException;

	public ILog getLog();

}
