/*
 * Extends the remote proxy contract with a getter and setter pair that carries a tenant id string.
 */
package com.garvanix.common.remote.core.saas;

import com.garvanix.common.remote.IRemoteProxy;

/**
 * 具有SAAS属性的Remote服务代理
 * 
 */
public interface ISaasableRemoteProxy extends IRemoteProxy {
	public void $setTenantId(String tenantId);
	public String $getTenantId();
}
