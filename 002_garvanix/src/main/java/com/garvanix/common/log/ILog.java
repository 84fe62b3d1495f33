package com.garvanix.common.log;

import org.apache.commons.logging.Log;

/**
 * The log service.
 */
public interface ILog extends Log {

	/**
	 * @param jdkLevel a java.util.logging level value
	 */
	void log(int jdkLevel, Object message, Throwable t);

	void log(MessageLevel level, Object message, Throwable t);

	boolean isEnabled(MessageLevel level);
}
