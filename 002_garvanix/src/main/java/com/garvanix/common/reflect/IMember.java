/*
 * A common contract for reading and writing one member of a target object and for inspecting its
 * type, its annotations and its declaring class.
 */
package com.garvanix.common.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

/**
 * 代表property 或者field
 */
public interface IMember<T> {
    Class[] nullItemTypes = new Class[0];

    Annotation[] getAnnotations();

    <A extends Annotation> A getAnnotation(Class<A> clazz);

    Class<T> getType();

    T getValue(Object target) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;

    void setValue(Object target, T value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;

    /**
     * Element types of the member. The shared empty array nullItemTypes is available for members
     * that have none.
     */
    Class[] getItemTypes();

    String getName();

    boolean isReadOnly();

    Class getDeclaringClass();
}
