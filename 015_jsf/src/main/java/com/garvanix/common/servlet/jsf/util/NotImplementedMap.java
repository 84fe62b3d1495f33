package com.garvanix.common.servlet.jsf.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class NotImplementedMap<S, K> implements Map<S, K> {

	@Override
	public void clear() {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean containsKey(Object key) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean containsValue(Object value) {
		throw new RuntimeException("not support");
	}

	@Override
	public Set<Entry<S, K>> entrySet() {
		throw new RuntimeException("not support");
	}

	@Override
	public K get(Object key) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean isEmpty() {
		throw new RuntimeException("not support");
	}

	@Override
	public Set<S> keySet() {
		throw new RuntimeException("not support");
	}

	@Override
	public K put(S key, K value) {
		throw new RuntimeException("not support");
	}

	@Override
	public void putAll(Map<? extends S, ? extends K> t) {
		throw new RuntimeException("not support");
	}

	@Override
	public K remove(Object key) {
		throw new RuntimeException("not support");
	}

	@Override
	public int size() {
		throw new RuntimeException("not support");
	}

	@Override
	public Collection<K> values() {
		throw new RuntimeException("not support");
	}
}
