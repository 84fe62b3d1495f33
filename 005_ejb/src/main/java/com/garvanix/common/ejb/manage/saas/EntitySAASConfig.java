/*
 * Holds one entity's SAAS settings as read from configuration: the entity class name, whether
 * tenant values are maintained on persist, whether queries are filtered by tenant, and the entity
 * field that refers to the tenant.
 */
package com.garvanix.common.ejb.manage.saas;

public class EntitySAASConfig {
	private String name;
	/**
	 * Both flags default to false, so an entry that leaves them unset turns nothing on.
	 */
	private boolean saasPersist = false;
	private boolean saasQuery = false;
	/**
	 * Used unless configuration sets another field name.
	 */
	private String tenantFilterField = "uMTenant";
	
	public EntitySAASConfig() {
	}
	
	public EntitySAASConfig(String _clzName, boolean _saasPersist, boolean _saasQuery) {
		this.name = _clzName;
		this.saasPersist = _saasPersist;
		this.saasQuery = _saasQuery;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isSaasPersist() {
		return saasPersist;
	}
	public void setSaasPersist(boolean saasPersist) {
		this.saasPersist = saasPersist;
	}
	public boolean isSaasQuery() {
		return saasQuery;
	}
	public void setSaasQuery(boolean saasQuery) {
		this.saasQuery = saasQuery;
	}

	public String getTenantFilterField() {
		return tenantFilterField;
	}

	public void setTenantFilterField(String tenantFilterField) {
		this.tenantFilterField = tenantFilterField;
	}
	
	@Override
	public String toString() {
		return "【name = "+name+" , saasPersist = "+saasPersist+" , saasQuery = "+saasQuery+" , tenantFilterField = "+tenantFilterField+"】";
	}
	
}
