/*
 * Gives each thread its own in-memory cookie store behind the CookieStore interface. Every
 * operation is forwarded to the store of the calling thread, which is created lazily on first use.
 */
package com.garvanix.common.remote.core;

import java.net.URI;
import java.util.List;

public class MultiThreadInMemoryCookieStore implements CookieStore {

	ThreadLocal<InMemoryCookieStore> cookieStores = new CookieInheritableThreadLocal();


	/**
	 * Synchronized so the check-then-set on the thread-local stays atomic. Cookies added on one
	 * thread are never visible through another thread's store.
	 */
	protected synchronized InMemoryCookieStore pick(){
		InMemoryCookieStore rt = cookieStores.get();
		if(rt == null){
			rt = new InMemoryCookieStore();
			cookieStores.set(rt);
		}
		return rt;
	}
	@Override
	public void add(URI uri, HttpCookie cookie) {
		pick().add(uri, cookie);
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		return pick().get(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		return pick().getCookies();
	}

	@Override
	public List<URI> getURIs() {
		return pick().getURIs();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		return pick().remove(uri, cookie);
	}

	@Override
	public boolean removeAll() {
		return pick().removeAll();
	}

}
