/*
 * Base class for generated remote reference fronts. On activation it looks up the remote object
 * for the subclass's URL through the injected register and passes it to setRemote; deactivation
 * clears it with null.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.ServiceURL;

import java.io.IOException;

import org.osgi.service.component.ComponentContext;

public abstract class RemoteESRefFront {
	@ESRef
	protected IRemoteServiceRegister register;

	public abstract ServiceURL getURL();

	public abstract void setRemote(Object remote);

	/**
	 * The register must already be injected, because the lookup happens immediately.
	 */
	protected void activate(ComponentContext context) throws IOException {
		this.setRemote(this.register.lookup(this.getURL()));
	}

	protected void deactivate(ComponentContext context) {
		this.setRemote(null);
	}
}
