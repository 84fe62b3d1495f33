package com.garvanix.common.ejb.manage.perm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * What an operation does to one field: the value it must have before (from) and the value it gets (to). Type codes:
 * 1 the literal value, 4 any value but the literal, 5 the user's input, 6 the value of an AAS expression, 7 (to only)
 * the field is a condition and is not changed.
 */
@Entity
@Table(name = "PERM_OperationFieldContraint")
public class OperationFieldContraint implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	String fieldName;
	int fromType;
	String fromValue;
	int toType;
	String toValue;
	protected Operation operation;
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

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public String getFromValue() {
		return fromValue;
	}

	public void setFromValue(String fromValue) {
		this.fromValue = fromValue;
	}

	public int getToType() {
		return toType;
	}

	public void setToType(int toType) {
		this.toType = toType;
	}

	public String getToValue() {
		return toValue;
	}

	public void setToValue(String toValue) {
		this.toValue = toValue;
	}

	@ManyToOne
	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
