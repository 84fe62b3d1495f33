/*
 * The optional EventAdmin delivers the shutdown topic synchronously, so its handlers finish before
 * the stop begins; the system bundle is then stopped on its own thread and shutdown returns
 * without waiting for it. activate must run first, since it stores the bundle context used to find
 * the system bundle.
 */
package com.garvanix.osgi.es.fwk;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.log.MLog;
import com.garvanix.common.remote.IAdminService;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Stops the server: tells the listeners of {@link IAdminService#TOPIC_ADMIN_SHUTDOWN} (the asynchronous logs
 * flush), then stops the framework.
 */
@EasyService
public class AdminService implements IAdminService {
	@ESRef(cardinality = ESRef.CardinalityType.ZERO_ONE)
	EventAdmin eventAdmin;
	BundleContext context;

	protected void activate(ComponentContext ctx) {
		context = ctx.getBundleContext();
	}

	public void shutdown() {
		MLog.getLog().info("EasyService shutting down");
		if (eventAdmin != null) {
			eventAdmin.sendEvent(new Event(TOPIC_ADMIN_SHUTDOWN, (java.util.Map<String, Object>) new Hashtable<String, Object>()));
		}
		final Bundle fw = context.getBundle(Constants.SYSTEM_BUNDLE_ID);
		Thread t = new Thread("es-shutdown") {
			public void run() {
				try {
					// A failed stop is only logged; the caller has already returned.
					fw.stop();
				} catch (Exception e) {
					MLog.getLog().error("framework stop failed", e);
				}
			}
		};
		t.start();
	}
}
