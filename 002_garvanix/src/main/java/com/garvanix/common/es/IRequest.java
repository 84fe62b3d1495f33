package com.garvanix.common.es;

import java.util.Enumeration;
import java.util.Locale;

/**
 * The request being served by the current thread (an HTTP request or a remote call).
 */
public interface IRequest {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	void removeAttribute(String name);

	Enumeration getAttributeNames();

	String getId();

	String getLocalIp();

	String getRemoteIp();

	Locale getLocale();

	/**
	 * Called when the request ends.
	 */
	void release();

	String getRequestURI();

	String getUserAgent();
}
