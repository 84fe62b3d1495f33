/*
 * Callbacks around a CRUD operation described by an EntityPropertityItemStatus. The success
 * callback also receives the list of EntityPermissionExcuteStatus, and any callback may throw
 * EntityCRUDException.
 */
package com.garvanix.common.ejb.manage;

import java.util.List;

public interface IEntityCRUDListener {
	void afterCRUDSuccessEvent(EntityPropertityItemStatus status, List<EntityPermissionExcuteStatus> excutedArray) throws EntityCRUDException;

	void beforeCRUDEvent(EntityPropertityItemStatus status) throws EntityCRUDException;

	void afterCRUDEvent(EntityPropertityItemStatus status) throws EntityCRUDException;
}
