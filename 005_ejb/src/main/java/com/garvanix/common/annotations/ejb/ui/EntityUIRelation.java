package com.garvanix.common.annotations.ejb.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a relation (its getter) is edited in entity UIs.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityUIRelation {
	EditStyleType editStyle() default EditStyleType.DEFAULT;
}
