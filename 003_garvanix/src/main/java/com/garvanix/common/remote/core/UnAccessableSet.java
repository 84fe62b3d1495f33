/*
 * Stands in for a set whose contents have not been loaded: it keeps only a type string, all of its
 * Set methods except clear throw IllegalStateException, and clear returns without doing anything.
 * It mirrors the list placeholder, so either kind of collection can be replaced by an object that
 * refuses access to its elements.
 */
package com.garvanix.common.remote.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class UnAccessableSet<E> implements Set<E>, Serializable {
    /**
     * Private here, unlike the list placeholder's package-private field, so it is reached only
     * through getType and setType; it is null until set.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean add(E e) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean addAll(Collection<? extends E> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    /**
     * Returns normally with nothing to clear, so code that clears this set and then refills it
     * gets past this call and fails at the first add.
     */
    public void clear() {

    }

    public boolean contains(Object o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean containsAll(Collection<?> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean isEmpty() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public Iterator<E> iterator() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean remove(Object o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean removeAll(Collection<?> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean retainAll(Collection<?> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public int size() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public Object[] toArray() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public <T> T[] toArray(T[] a) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

}
