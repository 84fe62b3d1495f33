/*
 * Remote interface with one call that returns a tenant id string.
 */
package com.garvanix.common.remote.comtest;

public interface ISaableService {

    public String getTenantId();
}
