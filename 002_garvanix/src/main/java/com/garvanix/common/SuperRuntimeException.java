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

	public SuperRuntimeException(Throwable wrapped) {
		this(new StringBuilder().append("[wrap for ")
				.append(wrapped.getClass()).append("]: ")
				.append(wrapped.getMessage()).toString(), wrapped.getCause());
		setStackTrace(wrapped.getStackTrace());
	}

	public SuperRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getFormatedMessage(Locale locale, Object[] vars) {
		return (SuperException.i18n == null) ? MessageFormat.format(
				super.getMessage(), vars)
				: SuperException.i18n.getGlobalFormattedString(getClass()
						.getName(), getKey(), vars, locale);
	}

	public String getMessage(Locale locale) {
		return (SuperException.i18n == null) ? super.getMessage()
				: SuperException.i18n.getGlobalString(
						getClass().getName(), getKey(), locale);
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
