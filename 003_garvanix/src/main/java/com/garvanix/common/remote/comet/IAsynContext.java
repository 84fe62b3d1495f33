package com.garvanix.common.remote.comet;

/**
 * A suspended request (long poll) waiting for a message.
 */
public interface IAsynContext {

	void setAttribute(String name, Object value);

	Object getAttribute(String name);

	/**
	 * @param timeout milliseconds the request may wait
	 */
	void setTimeout(long timeout);

	/**
	 * Suspends the request.
	 */
	void start();

	/**
	 * @return true while the context is created but not started
	 */
	boolean isCreated();

	/**
	 * @return true while the request is suspended
	 */
	boolean isStarted();

	void setResult(Object result);

	/**
	 * Answers the suspended request with its result.
	 */
	void resume();
}
