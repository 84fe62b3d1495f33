package com.garvanix.common.servlet.jsp;

import com.garvanix.common.SuperException;

/**
 * A web context could not be registered.
 */
public class ServletRuntimeException extends SuperException {
	private static final long serialVersionUID = 1L;

	public ServletRuntimeException() {
	}
}
