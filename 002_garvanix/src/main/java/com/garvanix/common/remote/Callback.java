package com.garvanix.common.remote;

/**
 * Receives the outcome of an asynchronous remote call.
 */
public interface Callback<T> {
	void invoke(T result);
}
