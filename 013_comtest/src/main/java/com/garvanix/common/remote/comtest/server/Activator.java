/*
 * A bundle activator whose start and stop are empty, so the bundle does no setup or cleanup of its
 * own.
 */
package com.garvanix.common.remote.comtest.server;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}
}
