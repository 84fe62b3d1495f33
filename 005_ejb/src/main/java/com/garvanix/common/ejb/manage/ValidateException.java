package com.garvanix.common.ejb.manage;

/**
 * A value or an entity fails a check; the message says why, for the user.
 */
public class ValidateException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidateException(String message) {
		super(message);
	}

	public ValidateException(String message, Throwable cause) {
		super(message, cause);
	}
}
