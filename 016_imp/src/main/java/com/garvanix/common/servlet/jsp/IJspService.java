package com.garvanix.common.servlet.jsp;

import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * Serves a folder of a bundle as a JSP web context on the OSGi HttpService.
 */
public interface IJspService {

	/**
	 * @param b the bundle holding the pages
	 * @param uri the URL prefix of the context, e.g. <code>/app</code>
	 * @param name the folder inside the bundle that is the web root
	 * @param initParams context init parameters (may be null)
	 */
	void registerJspContext(Bundle b, String uri, String name, Properties initParams) throws ServletRuntimeException;

	void unregisterJspContext(String uri);
}
