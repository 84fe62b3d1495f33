package com.garvanix.common.ui.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The context a plugin is opened in: a name and the objects it may take over (see
 * AbstractUIPlugin.inheritanceProperties).
 */
public class PluginModel {
	protected String name;
	protected Map<String, Object> context;

	public PluginModel() {
		this("", new HashMap<String, Object>());
	}

	public PluginModel(String name) {
		this(name, new HashMap<String, Object>());
	}

	public PluginModel(Map<String, Object> context) {
		this("", context);
	}

	protected PluginModel(String name, Map<String, Object> context) {
		this.name = name;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getContext() {
		return context;
	}
}
