/*
 * Maps one row of PERM_ResourceType: an entity class name, unique and required, linked to its
 * Operation rows. JPA reads and writes through the getters, so the mapping annotations sit on them
 * rather than on the fields, and the version column gives optimistic locking.
 */
package com.garvanix.common.ejb.manage.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * A kind of resource of the permission model: an entity class (by name) with the custom operations it offers.
 */
@Entity
@Table(name = "PERM_ResourceType")
public class ResourceType implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String entityType;
	/**
	 * Starts as an empty list, so a new instance has no operations rather than null; the eager
	 * fetch loads them whenever the resource type itself is loaded.
	 */
	protected List<Operation> operations = new ArrayList<Operation>();
	protected int version;

	@Id
	@Column(name = "id")
	@GeneratedValue
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the entity class name
	 */
	@Column(unique = true, nullable = false)
	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	@OneToMany(fetch = FetchType.EAGER)
	public List<Operation> getOperations() {
		return operations;
	}

	public void setOperations(List<Operation> operations) {
		this.operations = operations;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
