package com.garvanix.common.jdbc;

import java.util.Map;

/**
 * Runs the SQL tasks of a config point.
 */
public interface SqlTaskService {

	/**
	 * @return for each task its name and the Throwable it failed with, or else a Boolean: a plain SQL task
	 *         (SqlTaskImp) gives false when its except/onlyif guard skipped it and true when it ran; a template task
	 *         (TemplateSqlTaskImp) gives true whether it ran or its cancel condition skipped it, and its config's name
	 *         true when none of them failed
	 */
	Map<String, Object> exec(String configPoint);
}
