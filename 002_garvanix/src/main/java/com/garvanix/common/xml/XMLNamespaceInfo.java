package com.garvanix.common.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Namespace declarations written on the root element of an exported document:
 * prefix to URI, plus an optional schema location.
 */
public class XMLNamespaceInfo {
	Map<String, String> namespaces = new LinkedHashMap<String, String>();
	String schemaLocation;

	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(Map<String, String> namespaces) {
		this.namespaces = namespaces;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}
}
