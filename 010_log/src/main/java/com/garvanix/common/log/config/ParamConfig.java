package com.garvanix.common.log.config;

/**
 * A named parameter of a target or a formatter.
 */
public class ParamConfig {
	public String name;
	public String value;
}
