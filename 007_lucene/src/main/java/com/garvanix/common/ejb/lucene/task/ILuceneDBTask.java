/*
 * Declares a job that pairs a JDBC DataSource with a Lucene index configuration and reports its
 * name, status, last record timestamp and summary info.
 */
package com.garvanix.common.ejb.lucene.task;

import com.garvanix.common.ejb.lucene.LuceneIndexConfig;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import javax.sql.DataSource;

/**
 * Extends Runnable, so each task can be handed to an executor to run.
 */
public interface ILuceneDBTask extends Runnable {

	public ScheduledFuture getScheduledFuture();

	public String getCurrentStatus();

	public DataSource getDataSource();

	public Date getLastRecordTimestamp();

	public LuceneIndexConfig getIndexConfig();

	public String getName();

	public void setScheduledFuture(ScheduledFuture scheduledFuture);

	public LuceneDBTaskInfo getTaskInfo();

}
