package com.garvanix.common.ejb;

import com.garvanix.common.remote.Request;

import java.security.Permission;

/**
 * Writes the statistics log of remote calls and entity operations.
 */
public interface IStatisticLogService {
	int STATUS_OK = 0;
	int STATUS_DENIED = -1;
	int STATUS_EXCEPTION = -3;

	boolean shouldPrepareLogForRemoteService(Request request);

	/**
	 * @param status 0 done, -1 denied, -3 failed with an exception
	 */
	void log(Permission permission, int status);
}
