package com.garvanix.common.ejb.manage;

/**
 * What integrate listeners share during one operation: its stored record.
 */
public class IntegrateContext {
	IntegrateInfo integrateInfo;

	public IntegrateInfo getIntegrateInfo() {
		return integrateInfo;
	}

	public void setIntegrateInfo(IntegrateInfo integrateInfo) {
		this.integrateInfo = integrateInfo;
	}
}
