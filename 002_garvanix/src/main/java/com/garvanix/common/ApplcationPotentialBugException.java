/*
 * Unchecked exception type whose four constructors only forward to SuperRuntimeException, so it
 * inherits that class's locale lookup and wrapping.
 */
package com.garvanix.common;

public class ApplcationPotentialBugException extends SuperRuntimeException {

	public ApplcationPotentialBugException() {
		super();
	}

	public ApplcationPotentialBugException(String message) {
		super(message);
	}

	public ApplcationPotentialBugException(Throwable wrapped) {
		super(wrapped);
	}

	public ApplcationPotentialBugException(String message, Throwable cause) {
		super(message, cause);
	}

}
