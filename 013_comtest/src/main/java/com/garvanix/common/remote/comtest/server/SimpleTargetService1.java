package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.remote.comtest.ISimpleTargetService;

/**
 * One of two implementations of the same interface, told apart by the property id (target filter).
 */
@EasyService(properties = @Property(name = "id", value = SimpleTargetService1.ID))
public class SimpleTargetService1 implements ISimpleTargetService {
	static final String ID = "SimpleTarget1";

	public String getTarget() {
		return ID;
	}
}
