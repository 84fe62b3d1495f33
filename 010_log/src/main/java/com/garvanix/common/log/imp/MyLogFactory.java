/*
 * Plugs LogManager into commons-logging: every log request, by class or by name, is answered by
 * LogManager's shared instance, while attributes are only stored in a table.
 */
package com.garvanix.common.log.imp;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;

/**
 * The commons-logging factory that hands out the logs of {@link LogManager}.
 */
public class MyLogFactory extends LogFactory {
	/**
	 * Hashtable refuses null keys and values, which is why setAttribute removes on null.
	 */
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	public MyLogFactory() {
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	@Override
	public Log getInstance(Class clazz) throws LogConfigurationException {
		// A class's log is the log of its fully qualified name.
		return getInstance(clazz.getName());
	}

	@Override
	public Log getInstance(String name) throws LogConfigurationException {
		return LogManager.instance.getLog(name);
	}

	/**
	 * Nothing is cached here, so release has nothing to clear.
	 */
	@Override
	public void release() {
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

}
