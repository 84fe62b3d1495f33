/*
 * Points user.home at a folder where a plain file blocks MLog's log folder and expects
 * construction and logging not to throw; the finally restores user.home for later tests.
 */
package com.garvanix.common.log;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class MLogTest {

	@Test
	public void logsWhenItsFileCannotBeOpened() throws Exception {
		File home = new File("target/mlog-home");
		home.mkdirs();
		new FileOutputStream(new File(home, "calis")).close(); // a file where the log folder should be
		String old = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		MLog log;
		try {
			log = new MLog();
		} finally {
			System.setProperty("user.home", old);
		}
		log.error("still logged to the console");
	}
}
