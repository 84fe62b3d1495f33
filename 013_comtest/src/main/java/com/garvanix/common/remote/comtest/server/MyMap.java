/*
 * A generic HashMap subclass that adds no members of its own.
 */
package com.garvanix.common.remote.comtest.server;

import java.util.HashMap;

/**
 * A map subclass.
 */
public class MyMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
