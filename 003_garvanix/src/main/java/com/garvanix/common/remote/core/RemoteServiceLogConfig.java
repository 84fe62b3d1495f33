/*
 * Root of the remote-call logging configuration that RemoteServiceContainer reads from the
 * configuration admin.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.HashMap;
import java.util.Map;

public class RemoteServiceLogConfig {
	/**
	 * Keyed by fully qualified interface name, the key shouldLog looks up; each child element's
	 * name tag supplies the key.
	 */
	protected Map<String, SingleRemoteServiceLogConfig> remoteServiceLogConfigs = new HashMap<String, SingleRemoteServiceLogConfig>();
	
	@XMLMapping(childTag = "singleRemoteServiceLogConfig", keyTag = "name")
	public Map<String, SingleRemoteServiceLogConfig> getRemoteServiceLogConfigs() {
		return remoteServiceLogConfigs;
	}
	public void setRemoteServiceLogConfigs(
			Map<String, SingleRemoteServiceLogConfig> remoteServiceLogConfigs) {
		this.remoteServiceLogConfigs = remoteServiceLogConfigs;
	}
	
}
