/*
 * Keeps three registries keyed by protocol name, for bindings, transports and protocol providers.
 * It resolves a ServiceURL by handing it to the provider registered for the URL's service
 * protocol. Registering a protocol again replaces the earlier entry, and lookups return null for
 * unknown protocols. Every map access goes through a synchronized method, which guards the plain
 * HashMaps.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IRemoteProtocolProvider;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.ITransport;
import com.garvanix.common.remote.ServiceURL;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@EasyService(immediate=true)
public class ServiceProtocolRegister implements IRemoteServiceRegister {
	Map<String, IBinding> bindingMap = new HashMap<String, IBinding>();
	Map<String, ITransport> transportMap = new HashMap<String, ITransport>();
	Map<String, IRemoteProtocolProvider> serviceProtocolProviderMap = new HashMap<String, IRemoteProtocolProvider>();
	@Override
	public synchronized void register(String protocol, IBinding binding) {
		bindingMap.put(protocol, binding);
	}

	@Override
	public synchronized void register(String protocol, ITransport transport) {
		transportMap.put(protocol, transport);	

	}

	public synchronized void register(String protocol, IRemoteProtocolProvider serviceProtocolProvider) {
		serviceProtocolProviderMap.put(protocol, serviceProtocolProvider);
	}

	@Override
	public synchronized IBinding lookupBinding(String protocol) {
		return bindingMap.get(protocol);
	}

	@Override
	public synchronized ITransport lookupTransport(String protocol) {
		return transportMap.get(protocol);
	}

	@Override
	public synchronized IRemoteProtocolProvider lookupServiceProtocolProvider(
			String protocol) {
		return serviceProtocolProviderMap.get(protocol);
	}

	/**
	 * This variant holds the register's lock during provider.lookup, whereas the typed variants
	 * below release it once the provider is fetched.
	 */
	@Override
	public synchronized <T> T lookup(ServiceURL url)
			throws IllegalArgumentException, IOException {
		IRemoteProtocolProvider provider = lookupServiceProtocolProvider(url.getServiceProtocol());
		if (provider != null) {
			
			return (T) provider.lookup(url);
		}
		return null;
	}

	@Override
	public <T> T lookup(ServiceURL url, Class<T> rinterface)
			throws IllegalArgumentException, IOException {
		IRemoteProtocolProvider provider = lookupServiceProtocolProvider(url.getServiceProtocol());
		if (provider != null) {
			return provider.lookup(url, rinterface);
		}		
		return null;
	}

	/**
	 * Removal goes by protocol only; the binding argument is not compared, so whatever is
	 * registered under that protocol is removed.
	 */
	@Override
	public synchronized void unregister(String protocol, IBinding binding) {
		bindingMap.remove(protocol);
		
	}

	@Override
	public synchronized void unregister(String protocol, ITransport transport) {
		transportMap.remove(protocol);		
	}

	public synchronized void unregister(String protocol, IRemoteProtocolProvider serviceProtocolProvider) {
		serviceProtocolProviderMap.remove(protocol);
		
	}

	/**
	 * Passes the target string through unchanged to the provider; ServiceProxyHandler carries such
	 * a target into each Request it sends.
	 */
	public <T> T lookup(ServiceURL url, Class<T> rinterface,String target)
			throws IllegalArgumentException, IOException {
		IRemoteProtocolProvider provider = lookupServiceProtocolProvider(url.getServiceProtocol());
		if (provider != null) {
			return provider.lookup( url,  rinterface, target);
		}		
		return null;
	}
}
