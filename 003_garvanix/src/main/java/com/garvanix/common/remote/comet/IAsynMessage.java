package com.garvanix.common.remote.comet;

/**
 * A message published to the subscribers whose pattern it matches.
 */
public interface IAsynMessage {

	boolean matchPatttern(Object pattern);

	Object getContent();
}
