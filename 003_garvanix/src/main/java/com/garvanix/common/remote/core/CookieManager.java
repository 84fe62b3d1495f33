/*
 * Links the JDK cookie hooks to one CookieStore, which is chosen at construction and shared by
 * both directions. put parses the Set-Cookie and Set-Cookie2 response headers and adds each cookie
 * under the response URI. get joins the store's cookies for a URI into a single Cookie request
 * header.
 */
package com.garvanix.common.remote.core;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's cookie handler (installed as {@link CookieHandler#setDefault}, so every HttpURLConnection uses it):
 * it keeps the cookies servers set and sends them back.
 */
public class CookieManager extends CookieHandler {
	final CookieStore cookieStore;

	public CookieManager() {
		this(null);
	}

	public CookieManager(CookieStore store) {
		// With no store given, an InMemoryCookieStore is created, so cookieStore is never null.
		cookieStore = store == null ? new InMemoryCookieStore() : store;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		if (uri == null || requestHeaders == null) {
			throw new IllegalArgumentException("argument is null");
		}
		StringBuilder sb = new StringBuilder();
		for (HttpCookie c : cookieStore.get(uri)) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			// Each cookie is written as name=value, so cookies a=1 and b=2 give the single header
			// value "a=1; b=2".
			sb.append(c);
		}
		// With no cookies the method returns an empty map, so no Cookie header is added to the
		// request.
		if (sb.length() == 0) {
			return Collections.emptyMap();
		}
		Map<String, List<String>> rt = new HashMap<String, List<String>>();
		List<String> v = new ArrayList<String>();
		v.add(sb.toString());
		rt.put("Cookie", v);
		return rt;
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		if (uri == null || responseHeaders == null) {
			throw new IllegalArgumentException("argument is null");
		}
		for (Map.Entry<String, List<String>> h : responseHeaders.entrySet()) {
			String k = h.getKey();
			// Header names are matched case-insensitively. The null key, which HttpURLConnection
			// uses for the status line, is skipped.
			if (k == null || !(k.equalsIgnoreCase("Set-Cookie") || k.equalsIgnoreCase("Set-Cookie2"))) {
				continue;
			}
			for (String v : h.getValue()) {
				// A value that HttpCookie.parse rejects adds none of its cookies, but the
				// remaining header values are still processed.
				try {
					for (HttpCookie c : HttpCookie.parse(v)) {
						cookieStore.add(uri, c);
					}
				} catch (IllegalArgumentException e) {
					// a malformed cookie is dropped
				}
			}
		}
	}
}
