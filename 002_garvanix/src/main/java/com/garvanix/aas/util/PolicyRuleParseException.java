/*
 * Checked exception for rule text that cannot be parsed; the line and column constructor is the
 * one PolicyRuleParseEx.error uses to say where parsing stopped.
 */
package com.garvanix.aas.util;

import com.garvanix.aas.rt.AASSuperException;

/**
 * A rule or template text that can't be parsed.
 */
public class PolicyRuleParseException extends AASSuperException {

	public PolicyRuleParseException() {
	}

	public PolicyRuleParseException(String message) {
		super(message);
	}

	public PolicyRuleParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public PolicyRuleParseException(String message, int line, int col) {
		super(message, line, col);
	}
}
