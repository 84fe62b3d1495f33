/*
 * Watches bundles in the ACTIVE state through a BundleTracker that is opened on activation and
 * closed on deactivation. Bundles carrying META-INF/persistence.xml are passed to the data source
 * service for registration, and they are unregistered when the tracker reports them removed.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.IDataSourceService;
import com.garvanix.common.log.ILog;
import com.garvanix.osgi.es.util.BundleTracker;
import com.garvanix.osgi.es.util.BundleTrackerCustomizer;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

/**
 * Hands every started bundle with a META-INF/persistence.xml to the data source service, which makes its
 * persistence units, and takes them away when the bundle stops.
 */
@EasyService(noservice = true)
public class EJBBundleTracker implements BundleTrackerCustomizer {

	@ESRef
	IDataSourceService dataSourceService;
	@ESRef
	ILog log;

	BundleTracker bundleTracker;

	public Object addingBundle(Bundle bundle) {
		// Bundles without a persistence.xml are not registered and give null, the customizer's
		// result for a bundle it does not take.
		if (bundle.getResource("META-INF/persistence.xml") == null) {
			return null;
		}
		try {
			dataSourceService.registerEJBBundle(bundle);
		} catch (Throwable e) {
			log.warn("can not register the persistence units of " + bundle.getSymbolicName(), e);
		}
		return bundle;
	}

	public void modifiedBundle(Bundle bundle, Object object) {
	}

	public void removedBundle(Bundle bundle, Object object) {
		try {
			dataSourceService.unregisterEJBBundle(bundle);
		} catch (Throwable e) {
			log.warn("can not unregister the persistence units of " + bundle.getSymbolicName(), e);
		}
	}

	protected void activate(ComponentContext context) {
		bundleTracker = new BundleTracker(context.getBundleContext(), Bundle.ACTIVE, this);
		bundleTracker.open();
	}

	protected void deactivate(ComponentContext context) {
		bundleTracker.close();
		bundleTracker = null;
	}
}
