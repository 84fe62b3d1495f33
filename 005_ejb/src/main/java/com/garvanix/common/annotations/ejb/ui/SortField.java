package com.garvanix.common.annotations.ejb.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A sort key of an entity list.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface SortField {
	String field();

	boolean isASC() default true;
}
