package com.garvanix.common.servlet.jsf;

import com.garvanix.common.servlet.jsp.ServletRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * Serves a folder of a bundle as a JSF (MyFaces + Tomahawk) web application on the OSGi HttpService.
 */
public interface IJsfService {

	/**
	 * @param bundle the bundle holding the pages
	 * @param otherBundles more bundles the application's classes come from (may be null)
	 * @param uri the URL prefix of the application, e.g. <code>/faces-app</code>
	 * @param name the folder inside the bundle that is the web root
	 * @param initParams context init parameters (may be null)
	 * @return the class loader of the application
	 */
	ClassLoader registerJsfContext(Bundle bundle, List<Bundle> otherBundles, String uri, String name,
			Properties initParams) throws ServletRuntimeException;

	/**
	 * As {@link #registerJsfContext(Bundle, List, String, String, Properties)}, with init parameters keyed by
	 * alias ("" = the context's), listener class names and servlet/filter class names keyed by alias.
	 */
	ClassLoader registerJsfContext(Bundle bundle, List<Bundle> otherBundles, String uri, String name,
			Map<String, Properties> initParamsMap, List<String> listeners, Map<String, String> servletMap,
			Map<String, ?> filterMap) throws ServletRuntimeException;

	void unregisterJsfContext(String uri);
}
