package com.garvanix.common.conf;

/**
 * A writable store of configuration objects, one XML file a key.
 */
public interface IUpdatableEasyServiceConfAdmin {

	<C> C get(String key, Class<C> cfg);

	<C> void set(String key, C cfg);

	/**
	 * @param keepHistory keep the previous file under a timestamped name
	 */
	<C> void set(String key, C cfg, boolean keepHistory);
}
