/*
 * Subscription contract: a message pattern plus a timeout.
 */
package com.garvanix.common.remote.core.comet;

public interface ICometService {
	public Object subscribe( Object msgPattern, long timeout );
}
