package com.garvanix.common.log;

/**
 * Create multiple log
 *
 */
public interface ILogFactory {
	/**
	 * Returns the log object for the given class.
	 */
	public ILog getLogObject(Class claz);
}
