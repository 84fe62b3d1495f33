/*
 * Implemented by both Atomikos wrappers, which delegate these two methods to ConnectionTraceUtil.
 */
package com.garvanix.common.ejb.impl;

/**
 * 此接口的实现者DataSourceBean应该能承担DB连接状态报告的任务
 */
public interface DBMonitorable {
    public String getMonitorMessage();
    public void shark();
}
