package com.garvanix.common.remote.core;

import java.net.URI;
import java.util.List;

/**
 * The cookies a client keeps, with the URI each came from.
 */
public interface CookieStore {

	void add(URI uri, HttpCookie cookie);

	/**
	 * @return the unexpired cookies to send to the URI
	 */
	List<HttpCookie> get(URI uri);

	List<HttpCookie> getCookies();

	List<URI> getURIs();

	boolean remove(URI uri, HttpCookie cookie);

	boolean removeAll();
}
