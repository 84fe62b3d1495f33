/*
 * Maps a SAAS_Tenant row and exposes it as an ITenant, the tenant id being the primary key itself.
 * The id is not generated, so it must be set before persisting; the version column gives
 * optimistic locking.
 */
package com.garvanix.common.ejb.manage.saas;

import com.garvanix.common.saas.ITenant;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * A tenant; its id is the tenant id.
 */
@Entity
@Table(name = "SAAS_Tenant")
public class Tenant implements ITenant, Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected int version;

	@Id
	@Column(name = "id")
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

	/**
	 * Transient so that JPA maps no second column for the same value that getId already maps.
	 */
	@Transient
	public String getTenantId() {
		return id;
	}
}
