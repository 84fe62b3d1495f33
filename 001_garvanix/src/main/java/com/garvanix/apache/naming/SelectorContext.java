package com.garvanix.apache.naming;

import java.util.Hashtable;

/**
 * Tomcat's context that hands calls on to the context bound to the current thread or class loader.
 */
public class SelectorContext extends org.apache.naming.SelectorContext {

    public SelectorContext(Hashtable env) {
        super(env);
    }

    public SelectorContext(Hashtable env, boolean initialContext) {
        super(env, initialContext);
    }
}
