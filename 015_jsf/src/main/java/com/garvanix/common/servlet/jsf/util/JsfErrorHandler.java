/*
 * Receives the errors that the wrappers catch instead of throwing.
 */
package com.garvanix.common.servlet.jsf.util;

public interface JsfErrorHandler{
	public void handleError(Throwable th);
}
