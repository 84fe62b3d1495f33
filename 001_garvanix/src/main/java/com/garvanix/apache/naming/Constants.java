/*
 * Holds this package's name and whether a security manager was present when the class was
 * initialized.
 */
package com.garvanix.apache.naming;

public final class Constants {
    public static final String Package = "com.garvanix.apache.naming";
    public static final boolean IS_SECURITY_ENABLED =  System.getSecurityManager() != null;
}
