package com.garvanix.common.ejb.manage;

/**
 * The validator of an entity UI: an IEntityValidator service, found by the filter target.
 */
public class Validator {
	String location = "";
	String type = "";
	String target = "";

	public Validator() {
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
