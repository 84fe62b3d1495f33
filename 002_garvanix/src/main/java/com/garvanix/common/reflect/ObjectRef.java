/*
 * A mutable holder for one value that a callee can replace. The no-arg constructor leaves it null.
 */
package com.garvanix.common.reflect;

public class ObjectRef<T>{
    T value;
    public ObjectRef(T value) {
        this.value = value;
    }

    public ObjectRef() {

    }

    public T getValue() {
        return value;
    }

    public void setValue(T v) {
        this.value = v;
    }
}
