/*
 * Checked exception at the root of this package's error types, wrapping the standard Exception
 * constructors.
 */
package com.garvanix.aas.rt;

public class AASSuperException extends Exception {

	public AASSuperException() {
	}

	public AASSuperException(String message) {
		super(message);
	}

	public AASSuperException(Throwable cause) {
		super(cause);
	}

	public AASSuperException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Appends the position to the message: ("bad", 3, 7) becomes "bad at line : 3 at column: 7".
	 */
	public AASSuperException(String message,int line,int col){
		super(message+" at line : "+line+" at column: "+col);
	}
	
	
}
