/*
 * Checked exception for a failed function lookup; each constructor forwards to AASSuperException,
 * including the position form.
 */
package com.garvanix.aas.rt;

public class NoSuchFunction extends AASSuperException {

	public NoSuchFunction() {
	}

	public NoSuchFunction(String message) {
		super(message);
	}

	public NoSuchFunction(Throwable cause) {
		super(cause);
	}

	public NoSuchFunction(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NoSuchFunction(String message,int line,int col){
		super(message, line, col);
	}
}
