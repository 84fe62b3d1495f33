/*
 * Checked exception for values whose types cannot be converted or compared.
 */
package com.garvanix.aas.rt;

public class DataTypeMatchException extends AASSuperException {

	public DataTypeMatchException() {
	}

	/**
	 * Example: ("String", "object") gives "String  not match object", with two spaces.
	 */
	public DataTypeMatchException(String tdesc1,String tdesc2) {
		this(tdesc1+"  not match "+tdesc2);
	}
	
	public DataTypeMatchException(String message) {
		super(message);
	}

	public DataTypeMatchException(Throwable cause) {
		super(cause);
	}

	public DataTypeMatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataTypeMatchException(String message,int line,int col){
		super(message,line,col);
	}
	
}
