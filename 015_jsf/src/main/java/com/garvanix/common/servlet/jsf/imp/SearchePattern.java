package com.garvanix.common.servlet.jsf.imp;

/**
 * Entries whose path starts with a prefix and ends with a suffix, e.g. <code>META-INF/tlds</code> and
 * <code>.tld</code>.
 */
public class SearchePattern {
	protected String prefix;
	protected String suffix;

	public SearchePattern(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}
}
