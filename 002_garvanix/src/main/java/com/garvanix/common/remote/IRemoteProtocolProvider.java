/*
 * Service-protocol provider. It binds local services under a name, builds client stubs from a
 * ServiceURL, optionally typed by interface and tied to a session id, and returns the container
 * that serves a request.
 */
package com.garvanix.common.remote;

import java.io.IOException;

public interface IRemoteProtocolProvider {
	String getProtocol();
	boolean bind(String name, Object service);
    <T> T lookup(ServiceURL url) throws IllegalArgumentException, IOException;
    <T> T lookup(ServiceURL url, Class<T> interfaceClazz) throws IllegalArgumentException, IOException;
    <T> T lookup(ServiceURL url, Class<T> interfaceClazz, String sessionId) throws IllegalArgumentException, IOException;
	IRemoteServiceContainer getRemoteServiceContainer(Request request);
}
