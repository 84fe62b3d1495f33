/*
 * Maps a SPEC_DataType row: a generated id, a name and a version that JPA uses for optimistic
 * locking, with the mapping annotations on the getters.
 */
package com.garvanix.common.ejb.manage.spec;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * The type of the data items of a spec.
 */
@Entity
@Table(name = "SPEC_DataType")
public class DataType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private int version;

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
	 * The column is declared 64 characters long, so a longer name does not fit the schema made
	 * from this mapping.
	 */
	@Column(length = 64)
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
