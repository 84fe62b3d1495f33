/*
 * Minimal versioned entity with an id and a name, used as Emp's skills and, in the permission
 * tests, as the entity whose name the policy checks.
 */
package com.garvanix.common.ejb.sample;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Version;

@Entity
public class Skill {
	String id;
	String name;
	int version;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
