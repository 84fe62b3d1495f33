/*
 * Hooks around a call on a proxy: shouldProceed gets a boolean vote on the call to target, and
 * afterProceed receives the same arguments.
 */
package com.garvanix.common.reflect;

public interface MyProxyMethodInterceptor {
    boolean shouldProceed(Object proxy, Object target, String methodName, Object... params);
    void afterProceed(Object proxy, Object target, String methodName, Object... params);
}
