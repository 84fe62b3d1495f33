/*
 * Checked exception offering the four standard constructors of Exception: none, message, message
 * with cause, and cause alone.
 */
package com.garvanix.common.log.imp;

public class FormatterInstanceException extends Exception {

	private static final long serialVersionUID = -8920520325126417904L;

	public FormatterInstanceException() {
	}

	public FormatterInstanceException(String message) {
		super(message);
	}

	public FormatterInstanceException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormatterInstanceException(Throwable cause) {
		super(cause);
	}

}
