package com.garvanix.common.remote.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A cookie as the client's cookie stores keep it (the parsing and the expiry are {@link java.net.HttpCookie}'s).
 */
public class HttpCookie {
	final java.net.HttpCookie cookie;

	public HttpCookie(String name, String value) {
		this(new java.net.HttpCookie(name, value));
	}

	HttpCookie(java.net.HttpCookie cookie) {
		this.cookie = cookie;
	}

	/**
	 * @param header the value of a Set-Cookie or Set-Cookie2 header
	 */
	public static List<HttpCookie> parse(String header) {
		List<HttpCookie> rt = new ArrayList<HttpCookie>();
		for (java.net.HttpCookie c : java.net.HttpCookie.parse(header)) {
			rt.add(new HttpCookie(c));
		}
		return rt;
	}

	public String getName() {
		return cookie.getName();
	}

	public String getValue() {
		return cookie.getValue();
	}

	public String getDomain() {
		return cookie.getDomain();
	}

	public String getPath() {
		return cookie.getPath();
	}

	public boolean getSecure() {
		return cookie.getSecure();
	}

	public long getMaxAge() {
		return cookie.getMaxAge();
	}

	public boolean hasExpired() {
		return cookie.hasExpired();
	}

	/**
	 * @return true when the cookie is to be sent to that host and path
	 */
	public boolean matches(String host, String path, String originHost) {
		if (host == null) {
			return false;
		}
		String d = getDomain();
		boolean hostOk = d == null ? host.equalsIgnoreCase(originHost) : java.net.HttpCookie.domainMatches(d, host);
		String p = getPath();
		return hostOk && (p == null || (path == null ? "/" : path).startsWith(p));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HttpCookie && cookie.equals(((HttpCookie) o).cookie);
	}

	@Override
	public int hashCode() {
		return cookie.hashCode();
	}

	/**
	 * @return the form of the Cookie request header: name=value
	 */
	@Override
	public String toString() {
		return getName() + "=" + getValue();
	}
}
