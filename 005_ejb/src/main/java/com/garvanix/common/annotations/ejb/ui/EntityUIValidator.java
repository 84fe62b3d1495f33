package com.garvanix.common.annotations.ejb.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The validator of a whole entity: an IEntityValidator service found by the filter target.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityUIValidator {
	String location() default "";

	String type() default "";

	/** service filter of the IEntityValidator */
	String target() default "";
}
