/*
 * Runtime annotation for types and methods carrying a lookup key, a fallback language and one
 * translated text per language.
 */
package com.garvanix.common.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface I18n {
	public String key() default "";
	public String defaultLang() default "zh_CN";
	
	public I18nLocale[] items();
}
