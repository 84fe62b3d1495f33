package com.garvanix.common.management;

/**
 * A JMX failure, unchecked so that it can leave a PrivilegedAction.
 */
public class ESJMXException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ESJMXException() {
	}

	public ESJMXException(String message) {
		super(message);
	}

	public ESJMXException(Throwable cause) {
		super(cause);
	}
}
