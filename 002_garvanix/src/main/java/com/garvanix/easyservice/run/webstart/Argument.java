package com.garvanix.easyservice.run.webstart;

/**
 * One JVM or program argument of boot.xml.
 */
public class Argument {
	public String value;
}
