/*
 * The base unchecked exception of the ejson package; its constructors pass their arguments through
 * to RuntimeException.
 */
package com.garvanix.ejson;

public class EJsonException extends RuntimeException {

	public EJsonException() {
		super();
	}

	public EJsonException(String message, Throwable cause) {
		super(message, cause);
	}

	public EJsonException(String message) {
		super(message);
	}

	public EJsonException(Throwable cause) {
		super(cause);
	}
}
