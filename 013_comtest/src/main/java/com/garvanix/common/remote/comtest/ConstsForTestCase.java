package com.garvanix.common.remote.comtest;

/**
 * Test settings, read from system properties at class load with the defaults shown.
 */
public class ConstsForTestCase {


    public static int port = Integer.getInteger("comtest.port", 8186);

    public static String host = System.getProperty("comtest.host", "localhost");

    /**
     * An address where connects do not complete, for the connect-timeout test: comtest.unreachable=host:port,
     * else a port of this machine whose accept queue is kept full.
     */
    public static String unreachableHost;

    public static int unreachablePort;

    static {
        String u = System.getProperty("comtest.unreachable");
        if (u != null) {
            // The split is at the last colon, so the host part may itself contain colons; a value
            // with no colon throws during class initialization.
            unreachableHost = u.substring(0, u.lastIndexOf(':'));
            unreachablePort = Integer.parseInt(u.substring(u.lastIndexOf(':') + 1));
        } else {
            unreachableHost = "127.0.0.1";
            unreachablePort = FullBacklogSocket.open();
        }
    }

}
