/*
 * Returns its own ID as the target, so a caller can tell which implementation of the shared
 * interface answered; the same ID is published as the id property.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.remote.comtest.ISimpleTargetService;

/**
 * The other implementation of {@link com.garvanix.common.remote.comtest.ISimpleTargetService}.
 */
@EasyService(properties = @Property(name = "id", value = SimpleTargetService2.ID))
public class SimpleTargetService2 implements ISimpleTargetService {
	static final String ID = "SimpleTarget2";

	public String getTarget() {
		return ID;
	}
}
