package com.garvanix.common.log.config;

import com.garvanix.common.annotations.xml.XMLText;

/**
 * The id of a target a log writes to: &lt;target&gt;file1&lt;/target&gt;.
 */
public class BindConfig {
	@XMLText
	public String value;
}
