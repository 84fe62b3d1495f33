/*
 * Pairs a language code with the text for that language as a mutable bean; clone gives a shallow
 * copy, which copies both String fields by reference.
 */
package com.garvanix.common.i18n;

/**
 * The text of an i18n item in one language.
 */
public class I18nLocaleData implements Cloneable {
	String lang;
	String value;

	public I18nLocaleData() {
	}

	public I18nLocaleData(String lang, String value) {
		this.lang = lang;
		this.value = value;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public I18nLocaleData clone() throws CloneNotSupportedException {
		return (I18nLocaleData) super.clone();
	}
}
