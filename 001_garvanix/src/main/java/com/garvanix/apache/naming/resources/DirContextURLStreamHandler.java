package com.garvanix.apache.naming.resources;

/**
 * Tomcat's stream handler for jndi: URLs, reading from the DirContext bound to the thread or class loader.
 */
public class DirContextURLStreamHandler extends org.apache.naming.resources.DirContextURLStreamHandler {
}
