package com.garvanix.common.annotations.es;

/**
 * It identifies which transaction management style the defining class expects to
 * use.
 */
public enum TxType {
	/**
	 * Container Managed Transactions The container uses JTA to manage
	 * transactions by analyzing the metadata of the EasyService.
	 */
	CMT,
	/**
	 * Bean Managed Transactions (BMT). EasyService bean uses UserTransaction to
	 * demarcate the transaction boundaries.
	 */
	BMT,
	/**
	 * The method must be invoked within the client's transaction
	 * context.
	 */
	MANDATORY,
	/**
	 * If the client runs within a transaction, the method runs as part of it;
	 * otherwise the container starts a new transaction before running the method.
	 */
	REQUIRED,
	/**
	 * The container always starts a new transaction before running the method.
	 */
	REQUIRES_NEW,
	/**
	 * If the client running within a transaction and invokes the EasyService
	 * bean's method, the container invokes the method as part of the client's
	 * transaction. But if the client is not part of transaction, the container
	 * runs the method without a transaction context.
	 */
	SUPPORTS,
	/**
	 * The container invokes an enterprise bean method whose transaction
	 * attribute is set to NotSupported with an unspecified transaction context. 
	 */
	NOT_SUPPORTED,
	/**
	 * The client must not be part of any transaction. If it is, the container
	 * throws an exception.
	 */
	NEVER;
}
