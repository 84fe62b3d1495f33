package com.garvanix.common.annotations.es;

/**
 * It identifies how long does the container maintain service object(s): - in
 * HTTP or TCP sessions - in relationship to usages at some location
 * 
 */
public enum ScopeType {
	/**
	 * It indicates the service implementation is not retaining any user
	 * conversation state on behalf of the clients.
	 */
	STATELESS,
	/**
	 * Stateful service object corresponds to the life-time of its request.
	 */
	REQUEST,

	/**
	 * Stateful service object spans multiple method calls and can be removed
	 * manually by break conversation.
	 */
	CONVERSATION,
	
	/**
	 * Similar to a stateless service (per method call), but related resources
	 * (such as a database connection) are allocated per client within a request.
	 */
	COMPOSITE;
}
