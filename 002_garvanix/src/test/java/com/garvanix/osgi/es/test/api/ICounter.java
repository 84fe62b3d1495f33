package com.garvanix.osgi.es.test.api;

/**
 * The test counter. Each component instance starts its count from zero.
 */
public interface ICounter {
	int next();

	/** throws to make the transaction roll back */
	void fail();

	Object describe();

	/** runs in a transaction of its own */
	int nextInOwnTx();
}
