/*
 * Registry for three pluggable layers: bindings, transports and service-protocol providers. Each
 * is registered and unregistered under a string key and looked up by its protocol name. The lookup
 * overloads turn a ServiceURL into a client stub, optionally typed by an interface and tied to a
 * session id.
 */
package com.garvanix.common.remote;

import java.io.IOException;

public interface IRemoteServiceRegister {

	void register(String key, IBinding binding);

	void register(String key, ITransport transport);

	void register(String key, IRemoteProtocolProvider serviceProtocolProvider);
	
	void unregister(String key, IBinding binding);

	void unregister(String key, ITransport transport);

	void unregister(String key, IRemoteProtocolProvider serviceProtocolProvider);

	IBinding lookupBinding(String bindingProtocol);
	
	ITransport lookupTransport(String transportProtocol);

	IRemoteProtocolProvider lookupServiceProtocolProvider(String serviceProtocol);
	
    <T> T lookup(ServiceURL url) throws IllegalArgumentException, IOException;
    <T> T lookup(ServiceURL url, Class<T> interfaceClazz) throws IllegalArgumentException, IOException;
    <T> T lookup(ServiceURL url, Class<T> interfaceClazz, String sessionId) throws IllegalArgumentException, IOException;

    
}
