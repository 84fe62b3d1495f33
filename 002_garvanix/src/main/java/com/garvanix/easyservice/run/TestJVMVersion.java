/*
 * Lists all JVM system properties on standard output; long values are truncated.
 */
package com.garvanix.easyservice.run;

public class TestJVMVersion {

	public static void main(String[] args) {
		System.getProperties().list(System.out);
	}

}
