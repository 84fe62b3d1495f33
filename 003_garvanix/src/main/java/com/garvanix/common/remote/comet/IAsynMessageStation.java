package com.garvanix.common.remote.comet;

/**
 * Hands published messages to the suspended requests that subscribed for them.
 */
public interface IAsynMessageStation {

	void publish(IAsynMessage message);

	void subscribe(IAsynContext context);
}
