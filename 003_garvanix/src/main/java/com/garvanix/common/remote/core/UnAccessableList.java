/*
 * Stands in for a list whose contents have not been loaded: it carries only a type string, and
 * each List method it implements throws IllegalStateException instead of reading or changing
 * elements. getType and setType are the only methods it declares that return normally, and because
 * it is Serializable an instance can be sent wherever a serializable List is expected.
 */
package com.garvanix.common.remote.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Default methods of List and Collection are not overridden here, and equals and hashCode come
 * from Object, so two placeholders compare by identity, not by content or type.
 */
public class UnAccessableList<E> implements List<E>, Serializable {
    /**
     * Package-private with no initializer, so it is null until setType is called; it is the only
     * field, and so the only state written when an instance is serialized.
     */
    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Each mutator from here on throws rather than quietly ignoring the write, so a caller cannot
     * mistake a dropped change for a stored one.
     */
    public boolean add(E o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public void add(int index, E element) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean addAll(Collection<? extends E> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public void clear() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean contains(Object o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean containsAll(Collection<?> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public E get(int index) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public int indexOf(Object o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    /**
     * Even isEmpty and size throw, so they cannot be used to test whether the list is a
     * placeholder; a caller has to check the class, for example with instanceof, before touching
     * it.
     */
    public boolean isEmpty() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    /**
     * Because iteration throws here, a for-each loop over this list fails on its first step,
     * before any element is reached.
     */
    public Iterator<E> iterator() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public int lastIndexOf(Object o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public ListIterator<E> listIterator() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public ListIterator<E> listIterator(int index) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean remove(Object o) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public E remove(int index) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean removeAll(Collection<?> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public boolean retainAll(Collection<?> c) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public E set(int index, E element) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public int size() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public List<E> subList(int fromIndex, int toIndex) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    /**
     * Both toArray forms throw as well, so copying the list, for example with new
     * ArrayList<>(list), which reads the source through toArray, fails instead of producing an
     * empty copy.
     */
    public Object[] toArray() {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

    public <T> T[] toArray(T[] a) {
        throw new IllegalStateException("can not access lazy collection which is not isInstantiated");
    }

}
