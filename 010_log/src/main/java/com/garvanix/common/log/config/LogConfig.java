/*
 * Root of the parsed logging configuration, holding the default log settings, a list of per-log
 * definitions and a map of target definitions keyed by string.
 */
package com.garvanix.common.log.config;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LogConfig entity class.
 * Filled from the config file, and contains only getter/setter methods.
 */
public class LogConfig {
	/**
	 * Null until set, whereas both collections start empty so they can be iterated when nothing is
	 * configured.
	 */
	public DefaultLogConfig defaultLog;
	public List<SingleLogConfig> logDefinition = new ArrayList<SingleLogConfig>();
	public Map<String, TargetConfig> targetDefinition = new HashMap<String, TargetConfig>();
	
	public DefaultLogConfig getDefaultLog() {
		return defaultLog;
	}

	public void setDefaultLog(DefaultLogConfig defaultLog) {
		this.defaultLog = defaultLog;
	}

	@XMLMapping(childTag = "log")
	public List<SingleLogConfig> getLogDefinition() {
		return logDefinition;
	}

	public void setLogDefinition(List<SingleLogConfig> logDefinition) {
		this.logDefinition = logDefinition;
	}

	@XMLMapping(childTag = "target")
	public Map<String, TargetConfig> getTargetDefinition() {
		return targetDefinition;
	}

	public void setTargetDefinition(Map<String, TargetConfig> targetDefinition) {
		this.targetDefinition = targetDefinition;
	}

}
