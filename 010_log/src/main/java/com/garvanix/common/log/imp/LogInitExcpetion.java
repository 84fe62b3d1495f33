/*
 * Unchecked exception carrying only a message.
 */
package com.garvanix.common.log.imp;

public class LogInitExcpetion extends RuntimeException{

	private static final long serialVersionUID = 4848429465861396783L;

	public LogInitExcpetion(String message) {
		super(message);
	}

}
