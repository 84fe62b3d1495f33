package com.garvanix.osgi.es.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;

/**
 * Follows the bundles in the given states (org.osgi.util.tracker.BundleTracker with a customizer that is not told the
 * event). A bundle asked for ACTIVE is taken from STARTING on: what the customizer adds for it (its i18n namespaces,
 * its persistence units) is there before the runtime starts the bundle's own components, when it is ACTIVE.
 */
public class BundleTracker {
	protected org.osgi.util.tracker.BundleTracker<Object> tracker;

	public BundleTracker(BundleContext context, int stateMask, final BundleTrackerCustomizer customizer) {
		tracker = new org.osgi.util.tracker.BundleTracker<Object>(context,
				(stateMask & Bundle.ACTIVE) != 0 ? stateMask | Bundle.STARTING : stateMask,
				new org.osgi.util.tracker.BundleTrackerCustomizer<Object>() {
					public Object addingBundle(Bundle bundle, BundleEvent event) {
						return customizer.addingBundle(bundle);
					}

					public void modifiedBundle(Bundle bundle, BundleEvent event, Object object) {
						if (event == null || event.getType() != BundleEvent.STARTED) {
							customizer.modifiedBundle(bundle, object);
						}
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
