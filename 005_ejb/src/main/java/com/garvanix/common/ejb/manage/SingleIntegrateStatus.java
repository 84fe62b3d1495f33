/*
 * Stores how one integration went on one system, as a child row of IntegrateInfo. Its
 * integrateInfo reference owns the relation, and detail is stored as a large object.
 */
package com.garvanix.common.ejb.manage;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * How an integrated operation went on one system ("local" is this one); status 1024 means done.
 */
@Entity
@Table(name = "INT_SingleIntegrateStatus")
public class SingleIntegrateStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A random UUID is assigned at construction, so each status has its own key before it is
	 * persisted.
	 */
	String id = UUID.randomUUID().toString();
	String system;
	int status;
	String detail;
	IntegrateInfo integrateInfo;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Lob
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@ManyToOne
	public IntegrateInfo getIntegrateInfo() {
		return integrateInfo;
	}

	/**
	 * IntegrateInfo.addSingleIntegrateStatus sets this link. A status put into the list without it
	 * is stored with no owner.
	 */
	public void setIntegrateInfo(IntegrateInfo integrateInfo) {
		this.integrateInfo = integrateInfo;
	}
}
