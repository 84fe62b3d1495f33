/*
 * Network transport that listens on a given port, or with no port given, and hands connections to
 * an IListener. It also opens client connections to a ServiceURL and holds a locale.
 */
package com.garvanix.common.remote;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

public interface ITransport {

	boolean isListeningAt(int port);

	void listenAt(int port, IListener listener) throws IOException;
	void listenAt(IListener listener) throws IOException;

	IConnection getConnection(ServiceURL url) throws MalformedURLException, IOException;
	
	String getProtocol();
	Locale getLocale();
	void setLocale(Locale locale);
}
