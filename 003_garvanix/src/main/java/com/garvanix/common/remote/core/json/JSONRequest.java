/*
 * Holds one JSON-RPC call as a plain bean: its id, its method key and its positional parameters,
 * with no checks on any of them.
 */
package com.garvanix.common.remote.core.json;

/**
 * A JSON-RPC call: <code>{id:"…", method:"…", params:[…]}</code>.
 */
public class JSONRequest {
	String id;
	String method;
	Object[] params;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}
}
