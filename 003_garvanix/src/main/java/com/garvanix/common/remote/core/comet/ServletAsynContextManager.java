package com.garvanix.common.remote.core.comet;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.remote.comet.IAsynContext;
import com.garvanix.common.remote.comet.IAsynContextManager;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

/**
 * Suspends requests with servlet 3 async processing. The OSGi HttpService registers servlets without async
 * support (its request wrapper refuses startAsync), while the container's own request under the wrappers has
 * it: the context is started on that one.
 */
@EasyService
public class ServletAsynContextManager implements IAsynContextManager {

	public IAsynContext createAsynContext(Map params) {
		ServletRequest r = (HttpServletRequest) params.get(HttpServletRequest.class.getName());
		while (r instanceof ServletRequestWrapper) {
			r = ((ServletRequestWrapper) r).getRequest();
		}
		return new ServletAsynContext(r);
	}
}
