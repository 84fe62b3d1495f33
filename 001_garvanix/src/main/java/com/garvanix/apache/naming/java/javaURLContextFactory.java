package com.garvanix.apache.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.apache.naming.SelectorContext;

/**
 * Hands out selector contexts to bound threads or class loaders, and otherwise one shared
 * NamingContext.
 */
public class javaURLContextFactory implements ObjectFactory, InitialContextFactory {

    public static final String MAIN = "initialContext";
    protected static volatile Context initialContext = null;

    // --------------------------------------------------- ObjectFactory Methods


    /**
     * Obtain a selector context when the current thread or class loader is bound.
     * @param obj ignored
     * @param name ignored
     * @param nameCtx ignored
     * @param environment environment of the created context
     * @return a SelectorContext, or null when neither thread nor class loader is bound
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                    Hashtable<?,?> environment)
            throws NamingException {

        // Returning null lets the naming manager try other factories for this reference.
        if (ContextBindings.isThreadBound()
        || ContextBindings.isClassLoaderBound())
            return new SelectorContext((Hashtable) environment);
        return null;

    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment)
            throws NamingException {
        if (ContextBindings.isThreadBound()
                || ContextBindings.isClassLoaderBound())
            return new SelectorContext((Hashtable) environment, true);
        // Double-checked locking: the volatile field makes the fully built context visible to
        // other threads. Only the first unbound caller's environment is used, and later
        // environments are ignored.
        if (initialContext == null) {
            synchronized (javaURLContextFactory.class) {
                if (initialContext == null) {
                    initialContext = new NamingContext((Hashtable) environment,
                            MAIN);
                }
            }
        }
        return initialContext;
    }
}
