/*
 * Runs a Request against services on this side and wraps the outcome in a Response.
 */
package com.garvanix.common.remote;

public interface IRemoteServiceContainer {
	<R, Q> Response<R> localCall(Request<Q> request);
}
