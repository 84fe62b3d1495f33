package com.garvanix.common.conf;

import java.io.File;

/**
 * The configuration of an installation: config points of conf/server.xml turned into objects.
 */
public interface IEasyServiceConfAdmin {

	/**
	 * @param service the config point is the class name of service
	 * @param cfg the class of the configuration object
	 */
	<S, C> C get(Class<S> service, Class<C> cfg);

	<C> C get(String confPoint, Class<C> cfg);

	<S, C> void set(Class<S> service, C cfg);

	void set(String confPoint, Object cfg);

	/**
	 * @return the folder of server.xml
	 */
	File getConfRoot();

	/**
	 * @return an absolute path for a path relative to the conf folder (an absolute one is returned as it is)
	 */
	String getFullPathRelatedToConfRoot(String path);

	void flush();

	void reload();
}
