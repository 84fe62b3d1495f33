/*
 * Incrementally copies rows from one database table into a Lucene index through luceneService.
 * Each run selects the mapped source columns for rows whose second mapped column is later than
 * lastRecordTimestamp, ordered by that column. Each row is inserted, or updated when a document
 * keyed by its first column already exists. Every maxRecordPerCommit rows the index is committed
 * and the watermark moves to that row's second column, so the next run resumes after it. Progress
 * and failures go to taskLogService and into taskInfo's status, which the task manager reads.
 */
package com.garvanix.common.ejb.lucene.task.imp;

import com.garvanix.common.ejb.lucene.FieldMapping;
import com.garvanix.common.ejb.lucene.ILuceneService;
import com.garvanix.common.ejb.lucene.LuceneIndexConfig;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTask;
import com.garvanix.common.ejb.lucene.task.ITaskLogService;
import com.garvanix.common.ejb.lucene.task.LuceneDBTaskInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;

import javax.sql.DataSource;

public class LuceneDBTask implements ILuceneDBTask {
    /**
     * Watermark for the incremental query: only rows whose second mapped column is strictly
     * greater are read. It must be non-null before run, and it only advances when a batch is
     * committed.
     */
    Date lastRecordTimestamp;
    DataSource dataSource;
    ITaskLogService taskLogService;
    LuceneIndexConfig indexConfig;
    ILuceneService luceneService;
    // Unwraps vendor-specific values that expose a toJdbc() method; other values pass through unchanged.
    private Object toJdbc(Object o){
    	try {
			// A class without a public toJdbc method makes getMethod throw NoSuchMethodException;
			// the empty catch absorbs it and the value is returned as is, as it is when the
			// invocation fails.
			if (o!=null&&o.getClass().getMethod("toJdbc")!=null){
				o=o.getClass().getDeclaredMethod("toJdbc").invoke(o);
			}
		} catch (Exception e) {
		}
    	return o;
    }
	public ILuceneService getLuceneService() {
		return luceneService;
	}

	public void setLuceneService(ILuceneService luceneService) {
		this.luceneService = luceneService;
	}

	public LuceneDBTaskInfo getTaskInfo() {
		return taskInfo;
	}

	/**
	 * The task manager reads this object directly; its name and period are copied in by
	 * setIndexConfig.
	 */
	LuceneDBTaskInfo taskInfo = new LuceneDBTaskInfo();
	/**
	 * Set by the task manager; cancelling it with interruption is what run detects through
	 * Thread.interrupted.
	 */
	ScheduledFuture scheduledFuture;

	public ScheduledFuture getScheduledFuture() {
		return scheduledFuture;
	}

	public void setScheduledFuture(ScheduledFuture scheduledFuture) {
		this.scheduledFuture = scheduledFuture;
	}

	public String getCurrentStatus() {
		return taskInfo.getCurrentStatus();
	}

	public void setCurrentStatus(String currentStatus) {
		this.taskInfo.setCurrentStatus(currentStatus);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Date getLastRecordTimestamp() {
		return lastRecordTimestamp;
	}

	public void setLastRecordTimestamp(Date recordTime) {
		this.lastRecordTimestamp = recordTime;
	}

	public ITaskLogService getTaskLogService() {
		return taskLogService;
	}

	public void setTaskLogService(ITaskLogService taskLogService) {
		this.taskLogService = taskLogService;
	}

	public LuceneIndexConfig getIndexConfig() {
		return indexConfig;
	}

	/**
	 * Call before the task is added to the manager, because addTask schedules by the name and
	 * period copied here; a null config throws NullPointerException.
	 */
	public void setIndexConfig(LuceneIndexConfig indexConfig) {
		this.indexConfig = indexConfig;
		this.taskInfo.setName(indexConfig.getName());
		this.taskInfo.setPeriod(indexConfig.getTaskPeriod());
	}

	@Override
	public String getName() {
		return taskInfo.getName();
	}

	@Override
	public synchronized void run() {
		taskInfo.setRunning(true);
		int finished = 0;
		int updated = 0;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The assignment inside the call updates the visible status and logs it in one step;
			// later status lines use the same pattern.
			taskLogService.log(indexConfig.getName(), taskInfo.currentStatus = "开始运行", lastRecordTimestamp);
			luceneService.optimize();
			con = dataSource.getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			boolean first = true;
			// Columns are selected in field-mapping order, so row[i] below holds the value for
			// mapping i and is passed to luceneService in that order.
			for (FieldMapping fm : indexConfig.getFieldMappingList()) {
				if (!first) {
					sql.append(",");
				}
				first = false;
				sql.append(fm.getSrc());
			}
			sql.append("  from ").append(indexConfig.getTable()).append(" ").append("where ");
			// Needs at least two mappings, the second being the timestamp column, e.g. mappings
			// id, modified, title on T give "select id,modified,title  from T where modified>?
			// order by modified ASC". Ascending order makes the last row of a batch carry the
			// highest timestamp read so far.
			sql.append(indexConfig.getFieldMappingList().get(1).getSrc()).append(">?")
					.append(" order by ")
					.append(indexConfig.getFieldMappingList().get(1).getSrc()).append(" ASC");

			ps = con.prepareStatement(sql.toString());
			ps.setTimestamp(1, new java.sql.Timestamp(lastRecordTimestamp.getTime()));
			rs = ps.executeQuery();
			int count = 0;
			Object[] row = null;
			int curupdate=0;
			while (rs.next()) {
				row = new Object[indexConfig.getFieldMappingList().size()];
				for (int i = 0; i < indexConfig.getFieldMappingList().size(); i++) {
					Object o = rs.getObject(i + 1);
					// Timestamps become java.util.Date so row[1] can be cast to Date when the
					// watermark is advanced; other values are unwrapped by toJdbc.
					if (o instanceof java.sql.Timestamp) {
						o = new java.util.Date(((java.sql.Timestamp) o).getTime());
					}else{
						o=toJdbc(o);
					}
					row[i] = o;
				}
				// The first column is the document key; curupdate counts updates in the batch not
				// yet committed.
				boolean exists = luceneService.exists(row[0]);
				if (exists) {
					luceneService.update(row);
					curupdate++;
						
				} else {
					luceneService.insert(row);
				}
				count++;
				// With maxRecordPerCommit 100, rows 100, 200 and so on trigger a commit. Only here
				// do the watermark and totals advance, so rows after the last commit are read
				// again next run. A value of zero throws ArithmeticException, which ends the run
				// through the Throwable handler.
				if (count % indexConfig.getMaxRecordPerCommit() == 0) {
					luceneService.commit();
					lastRecordTimestamp = (Date) row[1];
					finished += count;
					updated+=curupdate;

					taskLogService.log(indexConfig.getName(), taskInfo.currentStatus = "完成记录" + finished + "更新数" + updated, lastRecordTimestamp);
					curupdate=0;
					count = 0;
				}
				// Thread.interrupted clears the flag set by cancel(true). The partial batch is
				// committed and logged before InterruptedException is thrown, so no processed row
				// is lost.
				if (Thread.interrupted()) {
					finished += count;
					updated+=curupdate;
					count = 0;
					curupdate=0;
					luceneService.commit();
					lastRecordTimestamp = (Date) row[1];

					taskLogService.log(indexConfig.getName(), taskInfo.currentStatus = "完成记录" + finished + "更新数" + updated, lastRecordTimestamp);
					throw new InterruptedException("任务被用户强行终止");
				}
			}
			// Commits the final partial batch, e.g. 250 rows at 100 per commit gives two commits
			// in the loop and this one for the last 50, so finished is 250. If no rows match, the
			// watermark stays unchanged.
			if (count > 0) {
				finished += count;
				updated+=curupdate;
				count = 0;
				curupdate=0;
				luceneService.commit();
				lastRecordTimestamp = (Date) row[1];

			}
			luceneService.optimize();
			taskLogService.log(indexConfig.getName(), taskInfo.currentStatus = "执行完毕,完成记录" + finished + "更新数" + updated, lastRecordTimestamp);
		} catch (SQLException e) {
			StringBuilder status = new StringBuilder();
			status.append("数据库操作失败" + e.getMessage());
			taskLogService.getLog().error(taskInfo.currentStatus = "任务" + indexConfig.getName() + ": 执行失败, 完成记录数"+finished+"更新数" + updated + " ,失败原因" + status, e);
			taskLogService.log(indexConfig.getName(), taskInfo.currentStatus, lastRecordTimestamp);
		} catch (InterruptedException e) {
			StringBuilder status = new StringBuilder();
			status.append(e.getMessage());
			taskLogService.getLog().error(taskInfo.currentStatus = "任务" + indexConfig.getName() + ": 执行失败, 完成记录数"+finished+"更新数" + updated + " ,失败原因" + status, e);
			taskLogService.log(indexConfig.getName(), taskInfo.currentStatus, lastRecordTimestamp);
		} catch (Throwable e) {
			StringBuilder status = new StringBuilder();
			status.append(e.getMessage());
			taskLogService.getLog().error(taskInfo.currentStatus = "任务" + indexConfig.getName() + ": 执行失败, 完成记录数"+finished+"更新数" + updated + " ,失败原因" + status, e);
			taskLogService.log(indexConfig.getName(), taskInfo.currentStatus, lastRecordTimestamp);
		} finally {
			// The running flag is cleared first, then resources close in the reverse order they
			// were opened, with close errors ignored.
			taskInfo.setRunning(false);
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}

	}

}
