package com.garvanix.osgi.es.util;

import org.osgi.framework.Bundle;

/**
 * Told about the bundles a {@link BundleTracker} follows.
 */
public interface BundleTrackerCustomizer {

	/**
	 * @return an object to track the bundle with, or null not to track it
	 */
	Object addingBundle(Bundle bundle);

	void modifiedBundle(Bundle bundle, Object object);

	void removedBundle(Bundle bundle, Object object);
}
