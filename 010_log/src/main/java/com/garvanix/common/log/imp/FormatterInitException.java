/*
 * Unchecked exception that IFormatter.init declares for a formatter that cannot be set up from its
 * parameters; its constructors mirror RuntimeException's.
 */
package com.garvanix.common.log.imp;

public class FormatterInitException extends RuntimeException {

	private static final long serialVersionUID = -1362551974429860030L;

	public FormatterInitException() {
	}

	public FormatterInitException(String message) {
		super(message);
	}

	public FormatterInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormatterInitException(Throwable cause) {
		super(cause);
	}

}
