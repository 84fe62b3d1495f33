/*
 * The binding layer on both sides of a call. A client sends a Request and gets a Response, and a
 * server reads a Request from a connection and writes the Response back.
 */
package com.garvanix.common.remote;

import java.io.IOException;

public interface IBinding {
	Response sendRequest(Request request);
	Request getRequest(IConnection connection) throws RemoteExceptionWrapper;
	
	void replyResponse(IConnection connection, Response response) throws IOException;
	String getProtocol();
	Class getInterfaceClass(String className) throws ClassNotFoundException;
}
