/*
 * Serializable holder with one getter and setter per field and no logic, so the copy read on the
 * receiving side shows exactly the values set before sending.
 */
package com.garvanix.common.ejb.lucene.task;

import java.io.Serializable;

/**
 * 数据库索引任务的状态(名称, 周期秒数, 是否正在运行, 当前状态), 由任务管理器交给远程管理界面
 */
public class LuceneDBTaskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	long period;
	boolean running;
	/**
	 * Unlike the other fields this one is public, so code can read or set it without the
	 * accessors.
	 */
	public String currentStatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}
}
