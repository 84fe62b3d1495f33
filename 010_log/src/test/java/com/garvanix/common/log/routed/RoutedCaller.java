package com.garvanix.common.log.routed;

import com.garvanix.common.log.ILog;

/** Logs from a package that has its own log. */
public class RoutedCaller {
	/**
	 * The caller's package, routed, selects that package's own log.
	 */
	public static void debug(ILog log, String msg) {
		log.debug(msg);
	}
}
