package com.garvanix.common.remote.core;

/**
 * The cookie store of each thread; a new thread starts with a copy of its parent's cookies (the same HTTP sessions,
 * but clearing them does not touch the parent's).
 */
public class CookieInheritableThreadLocal extends InheritableThreadLocal<InMemoryCookieStore> {

	@Override
	protected InMemoryCookieStore childValue(InMemoryCookieStore parentValue) {
		return parentValue == null ? null : parentValue.copy();
	}
}
