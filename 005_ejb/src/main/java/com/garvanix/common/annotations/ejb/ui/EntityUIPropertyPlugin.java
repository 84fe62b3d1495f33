package com.garvanix.common.annotations.ejb.ui;

import com.garvanix.common.annotations.es.Property;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The UI plug-in that shows a property or an entity, with its settings.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityUIPropertyPlugin {
	String name() default "";

	/** class name of the plug-in */
	String type() default "";

	Property[] properties() default {};
}
