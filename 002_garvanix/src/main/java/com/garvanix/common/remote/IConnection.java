/*
 * One remote connection. It carries the protocol names of the binding, transport and service
 * layers, the local and remote addresses, a session id, a locale, and input, output and error
 * streams. Attributes are kept in three separate scopes: for the whole connection, for the request
 * and for the response.
 */
package com.garvanix.common.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public interface IConnection {
	String getBindingProtocol();
	
	String getTransportProtocol();
	
	String getServiceProtocol();

	String getInterfaceName();

	String getPathInfo();

	String getSessionId();
	
	String getLocalIp();
	
	Locale getLocale();
	
	void setLocale(Locale locale);

	String getRemoteIp();

	void connect() throws IOException;

	/**
	 * Overload that supplies the binding protocol and the service URI at the moment of connecting.
	 */
	void connect(String bindingProtocol, String serviceUri) throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	InputStream getErrorStream() throws IOException;
	
	void close();

	<T> T getAttribute(String key);

	void removeAttribute(String key);

	<T> void setAttribute(String key, T value);
	
	<T> T getRequestAttribute(String key);
	
	<T> void setRequestAttribute(String key, T value);
	
	<T> T getResponseAttribute(String key);
	
	<T> void setResponseAttribute(String key, T value);

}
