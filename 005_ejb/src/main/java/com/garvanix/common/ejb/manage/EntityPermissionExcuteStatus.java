package com.garvanix.common.ejb.manage;

import com.garvanix.common.ejb.EntityPermission;

/**
 * A permission checked during an entity operation and its outcome: 0 granted, -1 denied, -2 denied on a cascaded
 * object, -3 to -6 failed with that EntityCRUDException type.
 */
public class EntityPermissionExcuteStatus {
	EntityPermission permission;
	int status;

	public EntityPermissionExcuteStatus() {
	}

	public EntityPermissionExcuteStatus(EntityPermission permission, int status) {
		this.permission = permission;
		this.status = status;
	}

	public EntityPermission getPermission() {
		return permission;
	}

	public void setPermission(EntityPermission permission) {
		this.permission = permission;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
