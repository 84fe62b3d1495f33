/*
 * Holds the settings of one ESRef as filled in by ComponentConfig.forClass: the interface to bind,
 * filter, policy, cardinality, bind methods, locality and the field that receives the reference.
 * isMandatory and isMultiple read the cardinality.
 */
package com.garvanix.common.es;

import com.garvanix.common.annotations.es.ESRef;

/**
 * The runtime description of one {@link ESRef} of a component.
 */
public class ESRefInfo {
	String name;
	String refInterface;
	String target;
	/**
	 * Defaults apply when a value is never set: static policy, exactly one target, local binding.
	 */
	ESRef.PolicyType policy = ESRef.PolicyType.STATIC;
	ESRef.CardinalityType cardinality = ESRef.CardinalityType.ONE_ONE;
	String bind;
	String unbind;
	boolean local = true;
	String remoteBaseURL;
	/** the field the reference is injected into, null for a bind method reference */
	String fieldName;
	/** the class declaring the field */
	String declaringClass;
	/**
	 * True when the receiving field is static; forClass sets it from the field's modifiers.
	 */
	boolean staticField;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRefInterface() {
		return refInterface;
	}

	public void setRefInterface(String refInterface) {
		this.refInterface = refInterface;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public ESRef.PolicyType getPolicy() {
		return policy;
	}

	public void setPolicy(ESRef.PolicyType policy) {
		this.policy = policy;
	}

	public ESRef.CardinalityType getCardinality() {
		return cardinality;
	}

	public void setCardinality(ESRef.CardinalityType cardinality) {
		this.cardinality = cardinality;
	}

	public String getBind() {
		return bind;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	public String getUnbind() {
		return unbind;
	}

	public void setUnbind(String unbind) {
		this.unbind = unbind;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getRemoteBaseURL() {
		return remoteBaseURL;
	}

	public void setRemoteBaseURL(String remoteBaseURL) {
		this.remoteBaseURL = remoteBaseURL;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDeclaringClass() {
		return declaringClass;
	}

	public void setDeclaringClass(String declaringClass) {
		this.declaringClass = declaringClass;
	}

	public boolean isStaticField() {
		return staticField;
	}

	public void setStaticField(boolean staticField) {
		this.staticField = staticField;
	}

	/**
	 * ONE_ONE and ONE_N need at least one target; any other cardinality is optional.
	 */
	public boolean isMandatory() {
		return cardinality == ESRef.CardinalityType.ONE_ONE || cardinality == ESRef.CardinalityType.ONE_N;
	}

	/**
	 * ZERO_N and ONE_N accept several targets; ONE_ONE and any other cardinality accept one.
	 */
	public boolean isMultiple() {
		return cardinality == ESRef.CardinalityType.ZERO_N || cardinality == ESRef.CardinalityType.ONE_N;
	}
}
