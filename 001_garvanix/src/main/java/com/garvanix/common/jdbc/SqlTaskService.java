package com.garvanix.common.jdbc;

import java.util.Map;

/**
 * Runs the SQL tasks of a config point.
 */
public interface SqlTaskService {

	/**
	 * @return for each task its name and Boolean.TRUE when it ran (false when a guard skipped it) or the Throwable
	 *         it failed with
	 */
	Map<String, Object> exec(String configPoint);
}
