/*
 * Admin service with a single shutdown operation, plus the topic-name constant that goes with it.
 */
package com.garvanix.common.remote;

public interface IAdminService {
	void shutdown();
	public static final String TOPIC_ADMIN_SHUTDOWN="topic_admin_shutdown";
}
