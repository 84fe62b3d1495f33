/*
 * Runs an Operation with a parameter map on the entities of one class selected by a list of ids,
 * reporting failure as EntityCRUDException.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.ejb.manage.perm.Operation;

import java.util.List;
import java.util.Map;

public interface IAdvancedOperationService {
	void doOperationByIds(Class entityClass, List ids, Operation op, Map<String, Object> parameterMap) throws EntityCRUDException;
}
