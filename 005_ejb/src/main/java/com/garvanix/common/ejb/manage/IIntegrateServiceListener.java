/*
 * Hooks called before an operation, after it, and on its error, each with the status and a shared
 * IntegrateContext. hasInterest lets a listener decline operations it does not handle.
 */
package com.garvanix.common.ejb.manage;

public interface IIntegrateServiceListener {
	void beforeOp(EntityPropertityItemStatus status, IntegrateContext context) throws EntityCRUDException, IntegrateExceptions;

	/**
	 * May rethrow or replace the exception with any Exception.
	 */
	void onOpError(EntityPropertityItemStatus status, IntegrateContext context, Exception e) throws Exception;

	void afterOp(EntityPropertityItemStatus status, IntegrateContext context) throws EntityCRUDException, IntegrateExceptions;

	boolean hasInterest(EntityPropertityItemStatus status);
}
