/*
 * Checked exception declared by IResolvable.getPropertity for a missing property; constructors
 * forward to AASSuperException, including the position form.
 */
package com.garvanix.aas.rt;

public class NoSuchPropertityException extends AASSuperException {

	public NoSuchPropertityException() {
	}

	public NoSuchPropertityException(String message) {
		super(message);
	}

	public NoSuchPropertityException(Throwable cause) {
		super(cause);
	}

	public NoSuchPropertityException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NoSuchPropertityException(String message,int line,int col){
		super(message, line, col);
	}
}
