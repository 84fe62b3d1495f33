package com.garvanix.common.server.http;

import java.io.Serializable;

/**
 * An entry of the HTTP access log. Management queries send it as it is (HessianFixer lets it through).
 */
public class HttpRequestLog implements Serializable {
	private static final long serialVersionUID = 1L;
}
