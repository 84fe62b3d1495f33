package com.garvanix.apache.naming;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Tomcat's in-memory naming context under the garvanix name.
 */
public class NamingContext extends org.apache.naming.NamingContext {

    public NamingContext(Hashtable env, String name) throws NamingException {
        super(env, name);
    }
}
