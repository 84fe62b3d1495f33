/*
 * Keeps HTTP cookies in an insertion-ordered map from each cookie to the URI it was set for, and
 * every method locks the store. Expired cookies are not removed on a timer. They are dropped only
 * when get or getCookies walks the map. Adding a cookie with a max age of 0 deletes the stored one
 * and stores nothing.
 */
package com.garvanix.common.remote.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cookie store in memory.
 */
public class InMemoryCookieStore implements CookieStore {
	final Map<HttpCookie, URI> cookies = new LinkedHashMap<HttpCookie, URI>();

	public synchronized void add(URI uri, HttpCookie cookie) {
		// Removing first makes a re-added cookie replace its old entry and its URI, and move to
		// the end of the iteration order.
		cookies.remove(cookie);
		if (cookie.getMaxAge() != 0) {
			cookies.put(cookie, uri);
		}
	}

	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> rt = new ArrayList<HttpCookie>();
		// A cookie is returned only if it matches the request's host and path against the host it
		// was stored from (null without a URI), and, when it is secure, only if the request is
		// https.
		for (Iterator<Map.Entry<HttpCookie, URI>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<HttpCookie, URI> e = it.next();
			HttpCookie c = e.getKey();
			if (c.hasExpired()) {
				// The iterator's own remove is the only way to drop an entry during this loop
				// without a ConcurrentModificationException.
				it.remove();
			} else if (c.matches(uri.getHost(), uri.getPath(), e.getValue() == null ? null : e.getValue().getHost())
					&& (!c.getSecure() || "https".equalsIgnoreCase(uri.getScheme()))) {
				rt.add(c);
			}
		}
		return rt;
	}

	public synchronized List<HttpCookie> getCookies() {
		List<HttpCookie> rt = new ArrayList<HttpCookie>();
		for (Iterator<HttpCookie> it = cookies.keySet().iterator(); it.hasNext();) {
			HttpCookie c = it.next();
			if (c.hasExpired()) {
				it.remove();
			} else {
				rt.add(c);
			}
		}
		return rt;
	}

	public synchronized List<URI> getURIs() {
		List<URI> rt = new ArrayList<URI>();
		for (URI u : cookies.values()) {
			// contains keeps each non-null URI once, with a linear scan for each value.
			if (u != null && !rt.contains(u)) {
				rt.add(u);
			}
		}
		return rt;
	}

	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		// The URI is ignored; only the cookie is used as the key.
		return cookies.remove(cookie) != null;
	}

	public synchronized boolean removeAll() {
		boolean rt = !cookies.isEmpty();
		cookies.clear();
		return rt;
	}

	/**
	 * @return a store holding the same cookies
	 */
	public synchronized InMemoryCookieStore copy() {
		InMemoryCookieStore rt = new InMemoryCookieStore();
		// putAll copies the entries, so both stores share the same cookie objects, but later adds
		// or removes in one store do not change the other.
		rt.cookies.putAll(cookies);
		return rt;
	}
}
