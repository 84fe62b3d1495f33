/*
 * Remote interface with one call that returns a target string.
 */
package com.garvanix.common.remote.comtest;

public interface ISimpleTargetService {

	public String getTarget();
}
