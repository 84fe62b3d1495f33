/*
 * Applies the same connection tracing as the XA wrapper to the Atomikos non-XA data source. Each
 * connection returned is recorded with its caller's stack trace in a ConnectionTraceUtil, and both
 * DBMonitorable methods delegate to that utility.
 */
package com.garvanix.common.ejb.impl;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

import java.sql.Connection;
import java.sql.SQLException;

public class AtomikosNonXADataSourceBeanWraper extends AtomikosNonXADataSourceBean implements DBMonitorable {

    AtomikosDataSourceBeanWraper.ConnectionTraceUtil ctu = new AtomikosDataSourceBeanWraper.ConnectionTraceUtil();

    @Override
    public Connection getConnection() throws SQLException {
        Connection c = super.getConnection();
        ctu.add(c);
        return c;
    }

    @Override
    public String getMonitorMessage() {
        return ctu.getConnectionStatus();
    }

    @Override
    public void shark() {
        ctu.shark();
    }
}
