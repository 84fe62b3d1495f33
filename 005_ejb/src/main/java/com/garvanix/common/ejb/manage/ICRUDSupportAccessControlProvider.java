/*
 * Access-control provider that also supplies an EntityQuery filter for the current user for a
 * given entity class.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.security.IDynamicAccessControlProvider;

public interface ICRUDSupportAccessControlProvider extends IDynamicAccessControlProvider {

	EntityQuery getCurrentUserQueryFilter(Class entityClass);

}
