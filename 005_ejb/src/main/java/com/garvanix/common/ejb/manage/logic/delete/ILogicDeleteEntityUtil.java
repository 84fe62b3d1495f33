/*
 * Builds logical-delete filters, as a query or as a string, and marks an entity as logically
 * deleted.
 */
package com.garvanix.common.ejb.manage.logic.delete;

import com.garvanix.common.ejb.manage.EntityQuery;

public interface ILogicDeleteEntityUtil {
	public EntityQuery getLogicDeleteFilterQuery(EntityQuery query, Class<?> clz);

	public String getLogicDeleteFilterString(Class<?> clz);

	public Object setEntityLogicDelete(Object p);

}
