package com.garvanix.common.security.auth;

import com.garvanix.aas.rt.AASRuntimeContext;

/**
 * Decides permissions beyond the Java policy.
 */
public interface IAuthorizationService {

	/**
	 * @param ctx holds the user and the permission asked for (an entity type and its operations)
	 * @return whether the user may see the UI of that type and operations
	 */
	boolean checkUITypeAndOpPermission(AASRuntimeContext ctx);
}
