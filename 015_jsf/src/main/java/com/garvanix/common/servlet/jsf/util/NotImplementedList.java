/*
 * Base List whose methods mostly throw RuntimeException("not support"), so a subclass overrides
 * only what it needs, as JsfBeanWrapper's read-only list overrides size, isEmpty, get and
 * iterator. A few methods do not throw: containsAll and removeAll return false, and iterator and
 * listIterator() return null.
 */
package com.garvanix.common.servlet.jsf.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class NotImplementedList implements List, Serializable {

	@Override
	public boolean add(Object o) {
		throw new RuntimeException("not support");
	}

	@Override
	public void add(int index, Object element) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean addAll(Collection c) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean addAll(int index, Collection c) {
		throw new RuntimeException("not support");
	}

	@Override
	public void clear() {
		throw new RuntimeException("not support");

	}

	@Override
	public boolean contains(Object o) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean containsAll(Collection c) {
		// Returns false without looking at the argument, even for an empty collection.
		return false;
	}

	@Override
	public Object get(int index) {
		throw new RuntimeException("not support");
	}

	@Override
	public int indexOf(Object o) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean isEmpty() {
		// Throws, so a subclass that overrides size should override this as well.
		throw new RuntimeException("not support");
	}

	@Override
	public Iterator iterator() {
		// Returns null, so a for-each loop over a subclass that does not override this fails with
		// a NullPointerException.
		return null;
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new RuntimeException("not support");
	}

	@Override
	public ListIterator listIterator() {
		// Returns null, unlike listIterator(int), which throws.
		return null;
	}

	@Override
	public ListIterator listIterator(int index) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean remove(Object o) {
		throw new RuntimeException("not support");
	}

	@Override
	public Object remove(int index) {
		throw new RuntimeException("not support");
	}

	@Override
	public boolean removeAll(Collection c) {
		// Returns false and leaves the list as it is.
		return false;
	}

	@Override
	public boolean retainAll(Collection c) {
		throw new RuntimeException("not support");
	}

	@Override
	public Object set(int index, Object element) {
		throw new RuntimeException("not support");
	}

	@Override
	public int size() {
		throw new RuntimeException("not support");
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		throw new RuntimeException("not support");
	}

	@Override
	public Object[] toArray() {
		throw new RuntimeException("not support");
	}

	@Override
	public Object[] toArray(Object[] a) {
		throw new RuntimeException("not support");
	}
}
