/*
 * Its Target is empty, so it is used only inside other annotations. It names a group, lists its
 * properties and gives a label.
 */
package com.garvanix.common.annotations.ejb.ui;

import com.garvanix.common.i18n.I18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named group of properties shown together.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityUIPropertyGroup {
	String name();

	String[] properties() default {};

	I18n i18n() default @I18n(items = {});
}
