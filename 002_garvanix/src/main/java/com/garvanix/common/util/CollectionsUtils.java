/*
 * Gives read-only views of collections that may be null, so callers can iterate without null
 * checks. The views reflect later changes to the backing collection.
 */
package com.garvanix.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionsUtils {
	public static final List EMPTY_LIST = Collections.EMPTY_LIST;
	public static final Set EMPTY_SET = Collections.EMPTY_SET;

	/**
	 * @return a read-only view of the map, an empty map for null
	 */
	public static <K, V> Map<K, V> unmodifiableNotNullMap(Map<K, V> map) {
		// For example, null yields an empty map, and a HashMap yields a wrapper whose put throws
		// UnsupportedOperationException.
		return map == null ? Collections.<K, V>emptyMap() : Collections.unmodifiableMap(map);
	}

	public static <T> List<T> unmodifiableNotNullList(List<T> list) {
		return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(list);
	}

	public static <T> Collection<T> unmodifiableNotNullCollection(Collection<T> c) {
		// A null collection yields an empty List.
		return c == null ? Collections.<T>emptyList() : Collections.unmodifiableCollection(c);
	}
}
