/*
 * Sample project that the SAAS layer and logical deletion act on: owner and tenant read and write
 * one field, tasks cascade from it, and a non-null MaintainInfo is embedded from construction.
 */
package com.garvanix.common.ejb.sample;

import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;
import com.garvanix.common.ejb.manage.saas.Tenant;
import com.garvanix.common.saas.ISaasable;
import com.garvanix.common.saas.ITenant;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * A tenant's project with its tasks (and their steps).
 */
@Entity
public class Project implements Maintainable, ISaasable {
	String id;
	String name;
	Tenant tenant;
	List<Task> tasks = new ArrayList<Task>();
	MaintainInfo maintainInfo = new MaintainInfo();
	int version;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@EntityUIProperty(maxRepeat = 1, minlen = 2)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne
	public Tenant getOwner() {
		return tenant;
	}

	public void setOwner(Tenant tenant) {
		this.tenant = tenant;
	}

	@Transient
	public ITenant getTenant() {
		return tenant;
	}

	/**
	 * Casts to Tenant, so any other ITenant implementation throws ClassCastException.
	 */
	public void setTenant(ITenant tenant) {
		this.tenant = (Tenant) tenant;
	}

	/**
	 * mappedBy = "project" leaves the foreign key to each Task; cascade ALL lets creating a
	 * project create its tasks, as the tests rely on.
	 */
	@OneToMany(mappedBy = "project", cascade = CascadeType.ALL)
	public List<Task> getTasks() {
		return tasks;
	}

	public void setTasks(List<Task> tasks) {
		this.tasks = tasks;
	}

	@Embedded
	public MaintainInfo getMaintainInfo() {
		return maintainInfo;
	}

	public void setMaintainInfo(MaintainInfo maintainInfo) {
		this.maintainInfo = maintainInfo;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
