/*
 * Checked exception that needs a message, a cause, or both; unlike its sibling exceptions here it
 * has no no-argument constructor.
 */
package com.garvanix.common.log.imp;

public class LogFactoryInitException extends Exception {

	private static final long serialVersionUID = -2721350361797635853L;
	
	public LogFactoryInitException(String message) {
		super(message);
	}

	public LogFactoryInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public LogFactoryInitException(Throwable cause) {
		super(cause);
	}

}
