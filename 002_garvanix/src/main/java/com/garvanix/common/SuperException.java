/*
 * Checked exception base whose message is looked up per locale through a static I18nService, keyed
 * by the class name plus the raw constructor message. setI18n installs the service, and until it
 * is set every lookup falls back to the raw message. prefetch fills a per-instance cache by
 * locale, which getMessage(Locale) reads first. Two static helpers rewrite private Throwable
 * fields by reflection: one copies one exception's details into another, and one replaces a
 * message with its localized text.
 */
package com.garvanix.common;

import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.reflect.FieldAccesser;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SuperException extends Exception implements I18Nable {
	/**
	 * SuperRuntimeException reads this field directly as well; null turns off localization for
	 * both classes.
	 */
	static transient I18nService i18n = null;
	/**
	 * Keyed by Locale.toString(), for example "en_US"; only prefetch creates it.
	 */
	Map<String, String> i18nCache = null;

	public SuperException() {
		super();
	}

	public SuperException(String message) {
		super(message);
	}

	/**
	 * The new exception gets the wrapped one's cause rather than the wrapped exception itself,
	 * plus its stack trace, so the trace shows where the wrapped exception was thrown.
	 */
	protected SuperException(Throwable wrapped) {
		this(new StringBuilder().append("[wrap for ")
				.append(wrapped.getClass()).append("]: ")
				.append(wrapped.getMessage()).toString(), wrapped.getCause());
		setStackTrace(wrapped.getStackTrace());
	}

	public SuperException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Writes the description, cause and stack trace of wrapped into proxy's private Throwable
	 * fields by name, then returns proxy. If a field is not found, the steps after it are skipped.
	 */
	public static <T extends Exception> T wrapFor(Throwable wrapped, T proxy) {
		try {
			FieldAccesser<Throwable, String> msgAccesser = new FieldAccesser<Throwable, String>(
					proxy, "detailMessage");
			FieldAccesser<Throwable, Throwable> causeAccesser = new FieldAccesser<Throwable, Throwable>(
					proxy, "cause");
			FieldAccesser<Throwable, StackTraceElement[]> stackTraceAccesser = new FieldAccesser<Throwable, StackTraceElement[]>(
					proxy, "stackTrace");
			msgAccesser.set(new StringBuilder().append("[wrap for ")
					.append(wrapped.getClass()).append("]: ")
					.append(wrapped.getMessage()).toString());
			causeAccesser.set(wrapped.getCause());
			stackTraceAccesser.set(wrapped.getStackTrace());
		} catch (NoSuchFieldException e) {
			;
		}
		return proxy;
	}

	/**
	 * Replaces the message of e with the text the service holds for its class name and current
	 * message. e is returned unchanged when no service is set, no entry exists or the field is not
	 * found.
	 */
	public static <T extends Throwable> T fixMessage(T e, Locale locale) {
		if (i18n == null) {
			return e;
		}
		try {
			FieldAccesser<Throwable, String> msgAccesser = new FieldAccesser<Throwable, String>(
					e, "detailMessage");
			String fm = i18n.getGlobalString(e.getClass().getName(),
					e.getMessage(), locale);
			if (fm != null) {
				msgAccesser.set(fm);
			}
		} catch (NoSuchFieldException e1) {
		}
		return e;
	}

	/**
	 * When the service returns nothing, the raw message serves as a MessageFormat pattern:
	 * "Missing {0}" with vars {"id"} gives "Missing id".
	 */
	public String getFormatedMessage(Locale locale, Object[] vars) {
		String fm = (i18n == null) ? null
				: i18n.getGlobalFormattedString(getClass().getName(), getKey(),
						vars, locale);
		return (fm == null) ? MessageFormat.format(super.getMessage(), vars) : fm;
	}

	/**
	 * Tries the prefetched cache first, then the service, then the raw message.
	 */
	public String getMessage(Locale locale) {
		if (i18nCache != null) {
			String cache = i18nCache.get(locale.toString());
			if (cache != null) {
				return cache;
			}

		}
		if (i18n != null) {
			String is = i18n.getGlobalString(getClass().getName(), getKey(),
					locale);
			if (is != null) {
				return is;
			}
		}
		return super.getMessage();
	}

	@Override
	public String getMessage() {
		return getMessage(Locale.getDefault());
	}

	public static void setI18n(I18nService i18n) {
		SuperException.i18n = i18n;
	}

	/**
	 * This must read super.getMessage(), because getMessage() here is localized and calls getKey,
	 * so it would recurse without end.
	 */
	public String getKey() {
		return super.getMessage();
	}

	/**
	 * Stores the resolved text, so later getMessage(locale) calls take it from the cache and skip
	 * the service.
	 */
	public synchronized void prefetch(Locale locale) {
		if (i18n == null) {
			return;
		}
		if (i18nCache == null) {
			i18nCache = new HashMap<String, String>();
		}
		String msg = getMessage(locale);
		i18nCache.put(locale.toString(), msg != null ? msg : super.getMessage());
	}

}
