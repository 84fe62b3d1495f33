/*
 * Exception type for this package built on SuperException; each constructor passes its message,
 * cause or both unchanged to the superclass.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.SuperException;

public class IntegrateExceptions extends SuperException {
	public IntegrateExceptions() {
		super();
	}

	public IntegrateExceptions(String message, Throwable cause) {
		super(message, cause);
	}

	public IntegrateExceptions(String message) {
		super(message);
	}

	public IntegrateExceptions(Throwable wrapped) {
		super(wrapped);
	}

}
