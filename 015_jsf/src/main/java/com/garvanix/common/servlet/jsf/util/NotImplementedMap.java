/*
 * Base Map in which every method throws RuntimeException("not support"). JsfBeanWrapper and
 * JsfI18nBean override only get, put, containsKey and isEmpty, so any other use, such as size or
 * iterating keys or entries, fails at runtime.
 */
package com.garvanix.common.servlet.jsf.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class NotImplementedMap<K, V> implements Map<K, V> {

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
	public Set<Entry<K, V>> entrySet() {
		throw new RuntimeException("not support");
	}

	@Override
	public V get(Object key) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean isEmpty() {
		throw new RuntimeException("not support");
	}

	@Override
	public Set<K> keySet() {
		throw new RuntimeException("not support");
	}

	@Override
	public V put(K key, V value) {
		// Subclasses reach this through super.put for keys they do not handle, which turns such
		// writes into errors.
		throw new RuntimeException("not support");
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> t) {
		throw new RuntimeException("not support");
	}

	@Override
	public V remove(Object key) {
		throw new RuntimeException("not support");
	}

	@Override
	public int size() {
		// Throws, so code that needs a count cannot use these maps.
		throw new RuntimeException("not support");
	}

	@Override
	public Collection<V> values() {
		throw new RuntimeException("not support");
	}
}
