/*
 * Extends the Atomikos XA data source so that each connection it hands out is recorded along with
 * the stack trace of the code that requested it. The records are kept in a ConnectionTraceUtil
 * map. getMonitorMessage prints the traces of connections that are still open, and shark drops
 * entries whose connections report closed. The nested ConnectionTraceUtil is also used by the
 * non-XA wrapper, so both kinds of data source report in the same format.
 */
package com.garvanix.common.ejb.impl;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.garvanix.common.reflect.ObjectRef;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AtomikosDataSourceBeanWraper extends AtomikosDataSourceBean implements DBMonitorable {

    ConnectionTraceUtil ctu = new ConnectionTraceUtil();

    @Override
    public Connection getConnection() throws SQLException {
        // A connection is recorded only after the pool returns it; if super throws, the exception
        // propagates and nothing is recorded.
        Connection c = super.getConnection();
        ctu.add(c);
        return c;
    }

    @Override
    public String getMonitorMessage() {
        return ctu.getConnectionStatus();
    }

    public static class ConnectionTraceUtil implements Serializable {

        transient ConcurrentHashMap<ObjectRef<Connection>, StringBuilder> connMaps = new ConcurrentHashMap<ObjectRef<Connection>, StringBuilder>();

        public void add(Connection c) {
            if (c != null) {
                StackTraceElement[] ses = new Exception().getStackTrace();
                StringBuilder sb = new StringBuilder();
                // Frame 0 is add and frame 1 is the getConnection that called it, so starting at 2
                // keeps only the frames of the code that asked for the connection.
                for (int i = 2; i < ses.length; i++) {
                    sb.append(ses[i].toString()).append("\n");
                }
                connMaps.put(new ObjectRef<Connection>(c), sb);
            }
            // This check runs on every call, even when the connection is null. Above 500 entries,
            // closed connections are pruned, but the map stays large if they are all still open.
            if (connMaps.size() > 500)
                shark();
        }

        public void shark() {
            Set<Map.Entry<ObjectRef<Connection>, StringBuilder>> s = connMaps.entrySet();
            // Removing entries while iterating is allowed with a ConcurrentHashMap. An entry whose
            // isClosed check throws is kept.
            for (Map.Entry<ObjectRef<Connection>, StringBuilder> ec : s) {
                try {
                    if (ec.getKey().getValue().isClosed()) {
                        connMaps.remove(ec.getKey());
                    }
                } catch (SQLException e) {
                }
            }
        }

        public String getConnectionStatus() {
            StringBuilder rts = new StringBuilder();
            Set<Map.Entry<ObjectRef<Connection>, StringBuilder>> s = connMaps.entrySet();
            // The header count is taken before closed entries are removed below, so it includes
            // them. For example, with three entries (one closed, one open, and one whose check
            // throws), the header says 3 and two traces follow, numbered 1 and 2.
            rts.append("当前共有").append(s.size()).append("个connection，其中未关闭的trace如下：\n");
            int uclosed = 0;
            for (Map.Entry<ObjectRef<Connection>, StringBuilder> ec : s) {
                try {
                    if (!ec.getKey().getValue().isClosed()) {
                        uclosed++;
                        rts.append(ec.getValue()).append("\n==========================END").append(uclosed).append("=======================================\n");
                    } else {//clean
                        connMaps.remove(ec.getKey());
                    }
                } catch (SQLException e) {
                    // A connection whose state can't be read is counted with the open ones and
                    // marked with END-BAD so it can be told apart.
                    uclosed++;
                    rts.append(ec.getValue()).append("\n==========================END-BAD").append(uclosed).append("=======================================\n");
                }
            }
            return rts.toString();
        }
    }

    @Override
    public void shark() {
        ctu.shark();
    }
}
