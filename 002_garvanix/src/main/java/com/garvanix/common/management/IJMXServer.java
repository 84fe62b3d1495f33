package com.garvanix.common.management;

import javax.management.MBeanServer;

/**
 * The JMX server of the framework.
 */
public interface IJMXServer {

	/**
	 * Registers a plain object as a dynamic MBean exposing its getters as attributes and its public methods as
	 * operations.
	 */
	void wrap2DMBean(Object bean);

	void unregisterWrapedDMBean(Object bean);

	MBeanServer getNativeMBeanServer();
}
