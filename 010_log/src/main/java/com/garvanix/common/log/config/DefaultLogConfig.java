package com.garvanix.common.log.config;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of the classes no configured package covers.
 */
public class DefaultLogConfig {
	public String level;
	@XMLMapping(childTag = "target")
	public List<BindConfig> targetList = new ArrayList<BindConfig>();
}
