package com.garvanix.common.annotations.ejb.ui;

import com.garvanix.common.i18n.I18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How an entity shows in entity UIs. Empty point lists are filled from the entity's properties.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityUI {
	String group() default "basic";

	String[] searchPoints() default {};

	String[] summaryPoints() default {};

	String[] summaryPointsWidth() default {};

	String[] customersFields() default {};

	EntityUIValidator validator() default @EntityUIValidator;

	/** the property that names an instance */
	String shortDescription() default "name";

	EntityUIPropertyGroup[] groups() default {};

	SortField[] sortPoints() default {};

	I18n[] i18ns() default {};

	EntityUIPropertyPlugin plugin() default @EntityUIPropertyPlugin;
}
