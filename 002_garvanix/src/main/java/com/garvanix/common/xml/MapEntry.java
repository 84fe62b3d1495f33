package com.garvanix.common.xml;

import java.util.Map;

/**
 * A Map.Entry bean; named as the first item type of a map property so that each entry is written as one element.
 */
public class MapEntry<K, V> implements Map.Entry<K, V> {
	K key;
	V value;

	public MapEntry() {
	}

	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}
}
