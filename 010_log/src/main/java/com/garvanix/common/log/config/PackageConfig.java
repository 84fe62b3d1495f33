package com.garvanix.common.log.config;

/**
 * A package (prefix) a log serves, and its level: trace|debug|info|warn|error|fatal|off.
 */
public class PackageConfig {
	public String name;
	public String filter;
}
