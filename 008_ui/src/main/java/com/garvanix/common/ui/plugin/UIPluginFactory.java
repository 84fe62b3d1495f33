package com.garvanix.common.ui.plugin;

import java.util.Map;

public class UIPluginFactory {
	static final UIPluginFactory factory = new UIPluginFactory();

	public static UIPluginFactory getFactory() {
		return factory;
	}

	/**
	 * @return a new plugin of the class (loaded by the thread's context class loader) with the properties
	 */
	public Object getInstance(String className, Map<String, Object> properties) {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Class c = cl != null ? cl.loadClass(className) : Class.forName(className);
			AbstractUIPlugin plugin = (AbstractUIPlugin) c.newInstance();
			plugin.setProperties(properties);
			return plugin;
		} catch (Exception e) {
			throw new IllegalArgumentException("can not create plugin " + className, e);
		}
	}
}
