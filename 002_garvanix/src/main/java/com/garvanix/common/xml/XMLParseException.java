/*
 * An exception type with no state of its own; each of its four constructors hands the message and
 * cause straight to SuperException.
 */
package com.garvanix.common.xml;

import com.garvanix.common.SuperException;

public class XMLParseException extends SuperException {

	public XMLParseException() {
	}

	public XMLParseException(String message) {
		super(message);
	}

	public XMLParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMLParseException(Throwable cause) {
		super(cause);
	}
}
