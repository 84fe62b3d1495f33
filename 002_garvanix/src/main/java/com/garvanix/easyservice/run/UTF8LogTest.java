/*
 * Writes the text good to testutf8.t in the working directory, encoded as UTF-8, silently ignoring
 * any failure.
 */
package com.garvanix.easyservice.run;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class UTF8LogTest {

	public static void main(String[] args) {
		try {

			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream("testutf8.t"),  "UTF-8");
			write.write("good");
			write.close();
		} catch (Throwable e) {
			
		}
	}
}
