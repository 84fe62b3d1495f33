package com.garvanix.common.saas;

/**
 * An object that belongs to a tenant.
 */
public interface ISaasable {
	ITenant getTenant();

	void setTenant(ITenant tenant);
}
