package com.garvanix.common.management;

import java.util.List;
import java.util.Map;

/**
 * Browses the MBeans of the server from a remote client.
 */
public interface IJMXQueryService {

	/**
	 * @return the MBean names by domain
	 */
	Map<String, List<MBName>> queryAllMBean();

	MBInfo queryMBeanInfo(String domain, String name, String type) throws ESJMXException;

	MBInfo queryMBeanInfo(String fullName) throws ESJMXException;

	List<Object> getAllAttribute(String objName);

	List<Object> getAttributes(String objName, String[] attrNames);

	Object invoke(String objName, String opName, Object[] params) throws ESJMXException;
}
