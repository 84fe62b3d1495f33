/*
 * Control methods on a client stub: the session id, the read and connect timeouts, and
 * asynchronous calls by method name with a Callback.
 */
package com.garvanix.common.remote;

public interface IRemoteProxy {
	String $getSessionId();
	void $setReadTimeout(int timeout);
	void $setConnectTimeout(int timeout);
	void $asynCall(Callback callback, String methodName, Object[] args);
}
