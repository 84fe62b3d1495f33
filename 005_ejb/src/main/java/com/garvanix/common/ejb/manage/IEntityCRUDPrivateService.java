/*
 * Extends IEntityCRUDService with an update that handles its own transaction, and with lookups of
 * the CRUD and integrate listeners held for an entity name.
 */
package com.garvanix.common.ejb.manage;

import java.util.List;

public interface IEntityCRUDPrivateService extends IEntityCRUDService {
	Object updateWithSelfTx(Object entity) throws EntityCRUDException;

	/**
	 * @param entityName
	 * @return
	 */
	List<IEntityCRUDListener> getEntityCRUDListeners(String entityName);

	/**
	 * @param entityName
	 * @return
	 */
	List<IIntegrateServiceListener> getIntegrateServiceListeners(String entityName);
}
