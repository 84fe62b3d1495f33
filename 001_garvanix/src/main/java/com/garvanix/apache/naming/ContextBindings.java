package com.garvanix.apache.naming;

/**
 * Tomcat's bindings of naming contexts to threads and class loaders (isThreadBound, isClassLoaderBound, ...).
 */
public class ContextBindings extends org.apache.naming.ContextBindings {
}
