/*
 * One per-method logging entry; its name is the map key SingleRemoteServiceLogConfig matches
 * against request method names.
 */
package com.garvanix.common.remote.core;

public class SingleMethodLogConfig {
	String name;
	String logFormatter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogFormatter() {
		return logFormatter;
	}

	public void setLogFormatter(String logFormatter) {
		this.logFormatter = logFormatter;
	}
}
