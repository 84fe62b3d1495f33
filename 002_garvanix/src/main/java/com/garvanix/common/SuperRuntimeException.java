/*
 * Unchecked counterpart of SuperException that reads the static I18nService held there, so one
 * setI18n call serves both classes. getMessage() is not overridden here, so a plain getMessage()
 * returns the raw text and only getMessage(Locale) localizes.
 */
package com.garvanix.common;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SuperRuntimeException extends RuntimeException implements I18Nable {
	Map<String, String> i18nCache = null;

	public SuperRuntimeException() {
		super();
	}

	public SuperRuntimeException(String message) {
		super(message);
	}

	/**
	 * Takes the wrapped exception's cause and stack trace instead of chaining the wrapped
	 * exception itself.
	 */
	public SuperRuntimeException(Throwable wrapped) {
		this(new StringBuilder().append("[wrap for ")
				.append(wrapped.getClass()).append("]: ")
				.append(wrapped.getMessage()).toString(), wrapped.getCause());
		setStackTrace(wrapped.getStackTrace());
	}

	public SuperRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With no service or no entry, the raw message is formatted as a MessageFormat pattern with
	 * vars.
	 */
	public String getFormatedMessage(Locale locale, Object[] vars) {
		String fm = (SuperException.i18n == null) ? null
				: SuperException.i18n.getGlobalFormattedString(getClass()
						.getName(), getKey(), vars, locale);
		return (fm == null) ? MessageFormat.format(super.getMessage(), vars) : fm;
	}

	/**
	 * Looks up by class name and raw message, and returns the raw message when either is missing.
	 */
	public String getMessage(Locale locale) {
		String is = (SuperException.i18n == null) ? null
				: SuperException.i18n.getGlobalString(
						getClass().getName(), getKey(), locale);
		return (is == null) ? super.getMessage() : is;
	}

	public String getKey() {
		return super.getMessage();
	}

	public synchronized void prefetch(Locale locale) {
		if (SuperException.i18n == null) {
			return;
		}
		if (i18nCache == null) {
			i18nCache = new HashMap<String, String>();
		}
		i18nCache.put(locale.toString(), getMessage(locale));
	}
}
