package com.garvanix.common.log;

import org.apache.commons.logging.Log;

/**
 * The minimal console and file log (MLog), available before the log service starts.
 */
public interface IMLog extends Log {
}
