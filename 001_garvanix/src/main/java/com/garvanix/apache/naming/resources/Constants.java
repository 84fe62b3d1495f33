/*
 * Holds this package's name and the system property key java.protocol.handler.pkgs, which the JVM
 * reads to find packages of URL protocol handlers.
 */
package com.garvanix.apache.naming.resources;

public final class Constants {

    public static final String Package = "com.garvanix.apache.naming.resources";


    // -------------------------------------------------------------- Constants


    public static final String PROTOCOL_HANDLER_VARIABLE =
            "java.protocol.handler.pkgs";



}
