package com.garvanix.common.log.async;

import com.garvanix.common.log.ILog;

/** Logs from a package whose log is asynchronous. */
public class AsyncCaller {
	/**
	 * The caller's package, async, selects the asynchronous log.
	 */
	public static void info(ILog log, String msg) {
		log.info(msg);
	}
}
