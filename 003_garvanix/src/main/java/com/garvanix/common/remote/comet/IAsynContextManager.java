package com.garvanix.common.remote.comet;

import java.util.Map;

/**
 * Creates the suspended-request contexts of the HTTP server in use.
 */
public interface IAsynContextManager {

	/**
	 * @param params holds the javax.servlet.http.HttpServletRequest under its class name
	 */
	IAsynContext createAsynContext(Map params);
}
