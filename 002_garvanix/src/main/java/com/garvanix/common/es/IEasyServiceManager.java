package com.garvanix.common.es;

import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * The EasyService registry as the services see it.
 */
public interface IEasyServiceManager {

	/**
	 * Finds a service.
	 * @param caller the class asking; its bundle's context is used when bundle is null
	 * @param bundle the bundle whose context is used, or null
	 * @param interfaceName the service interface
	 * @param filter an LDAP filter on the service properties, or null
	 * @return the service, or null when none matches
	 */
	Object getService(Class caller, Bundle bundle, String interfaceName, String filter);

	/**
	 * @return the component descriptions of a bundle, keyed by implementation class name
	 */
	Map<String, ComponentConfig> getDSMapFromCache(Bundle bundle);

	/**
	 * Implementations and callers bind to this name as spelled, so it cannot change on one side
	 * alone.
	 */
	ClassLoader getBunldeClassLoader(Bundle bundle);

	/**
	 * @return true for a remote reference whose front class is still to be generated
	 */
	boolean isRefFrontClassNeedCreated(ESRefInfo ref);

	/**
	 * Marks the front class of a remote reference as generated.
	 * @return the interface the reference was declared with
	 */
	String removeRefFrontClass(ESRefInfo ref);

	/**
	 * Drops the conversation-scoped instance of a service from the current session.
	 */
	void clearServiceComponentInstanceInSession(String interfaceName);
}
