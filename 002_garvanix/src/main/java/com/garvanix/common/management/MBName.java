/*
 * Takes the domain, canonical name and key properties out of an ObjectName into serialisable
 * fields. toString gives the canonical name, so a list of these prints as their canonical names.
 */
package com.garvanix.common.management;

import java.io.Serializable;
import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * A serialisable copy of an ObjectName.
 */
public class MBName implements Serializable {
	private static final long serialVersionUID = 1L;
	String domain;
	String canonicalName;
	Hashtable<String, String> keyProperties = new Hashtable<String, String>();

	public static MBName getInstance(ObjectName name) {
		MBName rt = new MBName();
		rt.domain = name.getDomain();
		rt.canonicalName = name.getCanonicalName();
		// putAll copies the entries into this object's own table, so later changes to
		// keyProperties do not touch the source ObjectName's list.
		rt.keyProperties.putAll(name.getKeyPropertyList());
		return rt;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	public void setCanonicalName(String canonicalName) {
		this.canonicalName = canonicalName;
	}

	public Hashtable<String, String> getKeyProperties() {
		return keyProperties;
	}

	public void setKeyProperties(Hashtable<String, String> keyProperties) {
		this.keyProperties = keyProperties;
	}

	@Override
	public String toString() {
		return canonicalName;
	}
}
