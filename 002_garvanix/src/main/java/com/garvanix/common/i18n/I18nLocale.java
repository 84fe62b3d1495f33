/*
 * Runtime annotation pairing one language code with its translated text; used as an element of
 * I18n.items.
 */
package com.garvanix.common.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface I18nLocale {
	public String value();
	public String lang();
}
