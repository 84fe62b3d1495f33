/*
 * Discovery service that lists every exposed service and returns the method descriptors for a
 * given name.
 */
package com.garvanix.common.remote;

import com.garvanix.common.annotations.es.ParamList;

import java.util.List;

public interface IRemoteServiceDiscoverer {
	@ParamList("service")
	MethodDescriptor[] queryMethodDescriptors(String protocolName);
	List<ServiceSimpleDescriptor> queryAllService();

}
