package com.garvanix.common.binding;

/**
 * A view property can not be bound to its model or command.
 */
public class PropertyBindingException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropertyBindingException(String message) {
		super(message);
	}
}
