/*
 * Callback that handles a connection, passed to a transport through listenAt.
 */
package com.garvanix.common.remote;

import java.io.IOException;

public interface IListener {
	void act(IConnection conn) throws IOException;
}
