/*
 * Logging configuration for one remote interface, stored in RemoteServiceLogConfig under the
 * interface class name. Its method map limits logging to the listed method names.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.HashMap;
import java.util.Map;

public class SingleRemoteServiceLogConfig {
	String name; // 接口类名作为名字
	/**
	 * Starts empty, so an interface entry without method children lets every method of that
	 * interface pass shouldLog's filter.
	 */
	Map<String, SingleMethodLogConfig> methodLogConfigs = new HashMap<String, SingleMethodLogConfig>();
	
	@XMLMapping(childTag = "singleMethodLogConfig", keyTag = "name")
	public Map<String, SingleMethodLogConfig> getMethodLogConfigs() {
		return methodLogConfigs;
	}

	public void setMethodLogConfigs(
			Map<String, SingleMethodLogConfig> methodLogConfigs) {
		this.methodLogConfigs = methodLogConfigs;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
}
