package com.garvanix.common.ui.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The context a plugin is opened in: the objects it may take over (see AbstractUIPlugin.inheritanceProperties).
 */
public class PluginModel {
	protected Map<String, Object> context;

	public PluginModel() {
		this(new HashMap<String, Object>());
	}

	/**
	 * @param name the plugin's name (not kept: no screen asks for it)
	 */
	public PluginModel(String name) {
		this();
	}

	public PluginModel(Map<String, Object> context) {
		this.context = context;
	}

	public Map<String, Object> getContext() {
		return context;
	}
}
