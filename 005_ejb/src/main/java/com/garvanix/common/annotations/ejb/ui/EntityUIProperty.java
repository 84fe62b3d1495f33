package com.garvanix.common.annotations.ejb.ui;

import com.garvanix.common.i18n.I18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a property (its getter) shows and is checked in entity UIs. Negative lengths and repeats mean "no limit".
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityUIProperty {
	int minlen() default -1;

	int maxlen() default -1;

	String minvalue() default "";

	String maxvalue() default "";

	String regex() default "";

	String regexHint() default "";

	int order() default 0;

	/** the format of the value, as the property's converter reads it */
	String formt() default "";

	boolean readOnly() default false;

	/** how many rows may hold the same value: 1 is unique */
	int maxRepeat() default -1;

	String mimeType() default "";

	boolean required() default false;

	EntityUIPropertyPlugin plugin() default @EntityUIPropertyPlugin;

	/** class name of an IConverter for the value */
	String converter() default "";

	/** the label; the first one is used */
	I18n[] i18n() default {};
}
