package com.garvanix.common.ui.plugin;

/**
 * A paged entity query plugin.
 */
public abstract class QueryEntityPlugin extends QueryResultTablePlugin {
	public static final int DEFAULT_NUM_PER_PAGE = 20;
}
