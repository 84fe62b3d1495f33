package com.garvanix.common.conf;

/**
 * One member of a start group; the group is reported up when all its members are.
 */
public interface IServiceGroupFacet {
	String getName();
}
