package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.remote.comtest.ISaableService;

/**
 * Answers the tenant id the caller's proxy sends with the call (request attribute .tenantId).
 */
@EasyService
public class SaableService implements ISaableService {

	public String getTenantId() {
		IRequest req = RequestContext.getRequest();
		return req == null ? null : (String) req.getAttribute(".tenantId");
	}
}
