/*
 * Contract for localizable messages: a key, per-locale text, text formatted with arguments, and a
 * per-locale prefetch.
 */
package com.garvanix.common;

import java.util.Locale;

public interface I18Nable {
	public String getKey();
	
	public String getMessage(Locale locale);
	
	public String getFormatedMessage(Locale locale, Object[] vars);
	
	public void prefetch(Locale locale);
}
