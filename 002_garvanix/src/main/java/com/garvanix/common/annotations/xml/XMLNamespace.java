/*
 * Annotation for methods, fields and types, kept at runtime, holding a prefix, a schema
 * declaration and a list of namespaces, all empty by default.
 */
package com.garvanix.common.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface XMLNamespace {
	String prefix() default "";
	String schemaDeclare() default "";
	String[] namespaces() default {};
}
