package com.garvanix.common.conf.impl;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Config point ServiceStartGroup: the services of a start group and the message logged once all of them are up.
 */
public class ServiceStartGroup {
	Set<String> services = new LinkedHashSet<String>();
	String message;

	@XMLMapping(childTag = "service")
	public Set<String> getServices() {
		return services;
	}

	public void setServices(Set<String> services) {
		this.services = services;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
