package com.garvanix.common.servlet.impl;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * An HttpContext whose resources are the entries of one folder of a bundle.
 */
public class BundleEntryHttpContext implements HttpContext {
	protected Bundle bundle;
	protected String name;

	/**
	 * @param b the bundle
	 * @param name the folder inside the bundle, e.g. <code>/web</code> ("" or "/" for the bundle root)
	 */
	public BundleEntryHttpContext(Bundle b, String name) {
		this.bundle = b;
		this.name = name == null || name.equals("/") ? "" : name;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return true;
	}

	public URL getResource(String path) {
		return bundle.getEntry(name + path);
	}

	/**
	 * The container picks the type from the file name.
	 */
	public String getMimeType(String path) {
		return null;
	}
}
