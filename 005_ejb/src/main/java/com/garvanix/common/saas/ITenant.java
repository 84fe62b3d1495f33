package com.garvanix.common.saas;

/**
 * A tenant of a multi-tenant (SAAS) installation.
 */
public interface ITenant {
	String getTenantId();
}
