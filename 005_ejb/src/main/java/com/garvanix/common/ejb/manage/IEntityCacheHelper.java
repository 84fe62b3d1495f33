/*
 * Looks up a ResourceType by name and an Operation by resource type and name, with refresh to
 * reload what it holds.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.ejb.manage.perm.Operation;
import com.garvanix.common.ejb.manage.perm.ResourceType;

public interface IEntityCacheHelper {
	ResourceType queryResourceType(String name);

	Operation queryOperation(String resourceType, String name);

	void refresh();
}
