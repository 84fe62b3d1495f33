package com.garvanix.osgi.es.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;

/**
 * Follows the bundles in the given states (org.osgi.util.tracker.BundleTracker with a customizer that is not told the
 * event).
 */
public class BundleTracker {
	protected org.osgi.util.tracker.BundleTracker<Object> tracker;

	public BundleTracker(BundleContext context, int stateMask, final BundleTrackerCustomizer customizer) {
		tracker = new org.osgi.util.tracker.BundleTracker<Object>(context, stateMask,
				new org.osgi.util.tracker.BundleTrackerCustomizer<Object>() {
					public Object addingBundle(Bundle bundle, BundleEvent event) {
						return customizer.addingBundle(bundle);
					}

					public void modifiedBundle(Bundle bundle, BundleEvent event, Object object) {
						customizer.modifiedBundle(bundle, object);
					}

					public void removedBundle(Bundle bundle, BundleEvent event, Object object) {
						customizer.removedBundle(bundle, object);
					}
				});
	}

	public void open() {
		tracker.open();
	}

	public void close() {
		tracker.close();
	}
}
