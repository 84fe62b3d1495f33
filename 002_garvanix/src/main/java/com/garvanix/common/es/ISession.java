package com.garvanix.common.es;

/**
 * The session of the caller (an HTTP session on the server side).
 */
public interface ISession {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	void removeAttribute(String name);

	String getId();
}
