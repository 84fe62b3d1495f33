package com.garvanix.apache.naming.resources.jndi;

import org.apache.naming.resources.DirContextURLStreamHandler;

/**
 * Stream handler for the jndi URL protocol.
 */
public class Handler extends DirContextURLStreamHandler {

}
