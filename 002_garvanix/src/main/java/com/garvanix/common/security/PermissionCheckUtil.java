package com.garvanix.common.security;

import java.security.AccessController;
import java.security.Permission;

/**
 * Permission checks against the access control context of the current thread (e.g. the Subject of a
 * {@link javax.security.auth.Subject#doAs} call); they apply only when a SecurityManager is installed.
 */
public class PermissionCheckUtil {

	/**
	 * @throws java.security.AccessControlException (a RuntimeException) when the permission is not granted
	 */
	public static void checkPermissionWithException(Permission permission) {
		if (System.getSecurityManager() != null) {
			AccessController.checkPermission(permission);
		}
	}
}
