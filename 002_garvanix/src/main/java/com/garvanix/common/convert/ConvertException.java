/*
 * Failure raised by the converters when a text cannot become a value, or a format text is invalid,
 * optionally wrapping the cause.
 */
package com.garvanix.common.convert;

import com.garvanix.common.SuperException;

public class ConvertException extends SuperException {

	public ConvertException() {
	}

	public ConvertException(String message) {
		super(message);
	}

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConvertException(Throwable cause) {
		super(cause);
	}
}
