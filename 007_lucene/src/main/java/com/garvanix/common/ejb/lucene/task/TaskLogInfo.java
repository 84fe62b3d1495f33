/*
 * Serializable record whose date, task and status can only be set by the three-argument
 * constructor, as there are no setters for them; the no-argument constructor leaves them null. The
 * EntityUI summary lists, in order, the properties that summarize a record.
 */
package com.garvanix.common.ejb.lucene.task;

import com.garvanix.common.annotations.ejb.ui.EntityUI;

import java.io.Serializable;
import java.util.Date;

/**
 * 任务日志的一条记录: 记录时间, 任务名, 状态文字, 以及任务已同步到的数据时间戳
 */
@EntityUI(summaryPoints = { "task", "date", "recordTimestamp", "status" })
public class TaskLogInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	Date date;
	String task;
	String status;
	// Neither constructor sets this, so it stays null until setRecordTimestamp is called.
	Date recordTimestamp;

	public TaskLogInfo() {
	}

	public TaskLogInfo(Date date, String task, String status) {
		this.date = date;
		this.task = task;
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public String getTask() {
		return task;
	}

	public String getStatus() {
		return status;
	}

	public Date getRecordTimestamp() {
		return recordTimestamp;
	}

	public void setRecordTimestamp(Date recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}
}
