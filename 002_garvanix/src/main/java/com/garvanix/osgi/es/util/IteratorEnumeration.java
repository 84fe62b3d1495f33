/*
 * Adapts an Iterator to Enumeration by forwarding hasMoreElements and nextElement to hasNext and
 * next, with the iterator's exceptions passing through unchanged.
 */
package com.garvanix.osgi.es.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumeration<T> implements Enumeration<T> {
	Iterator<T> it;

	public IteratorEnumeration(Iterator<T> it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public T nextElement() {
		return it.next();
	}
}
