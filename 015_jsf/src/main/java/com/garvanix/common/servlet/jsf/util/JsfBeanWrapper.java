/*
 * Exposes an entity bean as a string-keyed Map for JSF pages. get reads a property through the
 * entity info pool and renders it as a string, using the property's converter or the shared
 * default converter. put parses the submitted value back to the property type, runs the CRUD
 * service check, then writes it. Entity and List values come back as nested wrappers, cached per
 * key. Errors are not thrown to the page; they go to handleError, which forwards them to the
 * parent handler or prints the stack trace. Use the constructor with arguments, because the no-arg
 * one leaves crudService, eui and pool null.
 */
package com.garvanix.common.servlet.jsf.util;

import com.garvanix.common.convert.IConverter;
import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.ejb.manage.EntityUIPropertyInfo;
import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.ejb.manage.ValidateException;
import com.garvanix.common.ejb.relation.EntityInfoPool;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.reflect.EasyConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JsfBeanWrapper extends NotImplementedMap<String, Object> implements
		JsfErrorHandler {

	public JsfBeanWrapper() {
	}

	public JsfBeanWrapper(Object bean, IEntityCRUDService crudService,
			JsfErrorHandler handler) {
		this.object = bean;
		this.crudService = crudService;
		// UI metadata is looked up by the bean's runtime class, so a subclass instance gets its
		// own property info.
		eui = this.crudService.getEntityFullInfoPool().getEntityUIInfo(
				bean.getClass());
		// The pool must be an EntityInfoPool, or this cast throws ClassCastException.
		this.pool = (EntityInfoPool) this.crudService.getEntityFullInfoPool();
		this.errorHandler = handler;
	}

	protected Object object;
	protected IEntityCRUDService crudService;
	protected EntityUIInfo eui;
	/**
	 * A static field, so every wrapper shares this one converter.
	 */
	public static EasyConverter defaultConverter = new EasyConverter();
	protected EntityInfoPool pool;
	protected JsfErrorHandler errorHandler;

	public Object get$Bean() {
		return object;
	}

	/**
	 * Always non-empty, so pages go on to read properties.
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Every key reports as present, so each key is resolved through get and never rejected up
	 * front.
	 */
	public boolean containsKey(Object key) {
		return true;
	}

	public void handleError(Throwable e) {
		if (errorHandler != null) {
			errorHandler.handleError(e);
		} else
			e.printStackTrace();
	}

	@Override
	public Object put(String key, Object value) {
		// An empty string becomes null, so clearing a field sets the property to null instead of
		// converting "".
		if (value instanceof String)
			if (((String) value).length() == 0)
				value = null;
		Object rt = null;
		EntityUIPropertyInfo enityUIPropertyInfo = eui
				.getEntityUIPropertyInfo(key);
		IConverter converter = enityUIPropertyInfo.getFormatedConverter();
		Object bean = get$Bean();
		try {
			// The entity id is read before conversion and later passed to the check.
			Object objId = eui.getEntityInfo().getSimpleIdProperty().getValue(
					bean);
			try {
				if (converter != null) {
					String format = enityUIPropertyInfo == null ? ""
							: enityUIPropertyInfo.getFormat();
					if (format == null || format.length() == 0)
						rt = converter.convert(value);
					else
						rt = converter.convert(value,
								converter.parseFormat(format));
				} else {
					Class type = pool.resolvePropertityOrMapValueType(bean,
							key);
					String format = enityUIPropertyInfo == null ? ""
							: enityUIPropertyInfo.getFormat();
					if (format == null || format.length() == 0)
						rt = defaultConverter.convert(value, type);
					else
						rt = defaultConverter.convert(value, type, format);
				}
			} catch (Exception e) {
				// A conversion failure becomes a ValidateException with the localized
				// "$check_format" message, which names the value and the expected format.
				throw new ValidateException(crudService.getMenuI18nService()
						.getFormattedString("$check_format",
								new Object[] { value,
										enityUIPropertyInfo.getFormat() },
								getLocale()), e);
			}
			// The check runs before the write, so a value that fails it never reaches the bean.
			crudService.check(enityUIPropertyInfo, rt, objId, true);
			pool.setPropertityOrMapValue(bean, key, rt);
		} catch (Throwable e) {
			// Every failure is prefixed with the property's localized label and a colon and passed
			// to handleError; put returns null in all cases.
			handleError(new ValidateException(
					enityUIPropertyInfo.getI18n().getString(getLocale()) + ":"
							+ e.getMessage(), e));
		}
		return null;
	}

	public Locale getLocale() {
		// Uses the current request's locale, or the JVM default when no request is bound to the
		// thread.
		IRequest req = RequestContext.getRequest();
		if (req != null) {
			return req.getLocale();
		} else {
			return Locale.getDefault();
		}
	}

	/**
	 * Created lazily and never cleared here, so each later read of a key returns the wrapper built
	 * on its first read.
	 */
	protected Map<String, Object> cachedComplexPropertyValues;

	@Override
	public Object get(Object key) {
		try {
			Object bean = get$Bean();
			EntityUIPropertyInfo enityUIPropertyInfo = eui
					.getEntityUIPropertyInfo((String) key);
			IConverter converter = enityUIPropertyInfo.getFormatedConverter();
			Object o = pool.resolvePropertityValue(bean, (String) key);
			if (o == null)
				return null;
			// entity bean or list: wrapped and cached per key
			if (pool.getEntityInfo(o.getClass()) != null || o instanceof List) {
				if (cachedComplexPropertyValues == null) {
					cachedComplexPropertyValues = new HashMap<String, Object>();
				}
				Object co = cachedComplexPropertyValues.get(key);
				if (co != null) {
					return co;
				}
				if (o instanceof List) {
					final List cl = (List) o;
					co = new NotImplementedList() {
						// Element wrappers are created on demand and reused, so each index keeps
						// the same wrapper object.
						ArrayList<IndexedJsfBeanWrapper> list = new ArrayList<IndexedJsfBeanWrapper>();

						@Override
						public int size() {
							return cl == null ? 0 : cl.size();
						}

						@Override
						public boolean isEmpty() {
							return cl == null ? true : cl.isEmpty();
						}

						@Override
						public Object get(int index) {
							// lazily wrap elements up to the requested index
							while (index >= list.size()) {
								// Wrappers are appended in order, so with an empty cache get(2)
								// creates wrappers for elements 0, 1 and 2; each reports errors to
								// this wrapper.
								list.add(new IndexedJsfBeanWrapper(cl
										.get(list.size()), crudService,
										JsfBeanWrapper.this));
							}
							IndexedJsfBeanWrapper io = list.get(index);
							// The index is rewritten on every access, so it always matches the
							// position just requested.
							io.i = index;
							return io;
						}

						@Override
						public Iterator iterator() {
							// Iteration goes through get, so it also wraps elements lazily; remove
							// is refused.
							return new Iterator() {
								int index = 0;

								@Override
								public boolean hasNext() {
									if (index < size())
										return true;
									return false;
								}

								@Override
								public Object next() {
									return get(index++);
								}

								@Override
								public void remove() {
									throw new RuntimeException("read only iterator");
								}
							};
						}
					};
				} else {
					// A nested entity gets its own wrapper, which sends its errors to this one.
					co = new JsfBeanWrapper(o, crudService, this);
				}
				cachedComplexPropertyValues.put((String) key, co);
				return co;
			} else {// not a entity bean or list
				if (converter != null) {
					String format = enityUIPropertyInfo == null ? ""
							: enityUIPropertyInfo.getFormat();
					if (format == null || format.length() == 0)
						return converter.restore(o);
					else
						return converter.restore(o,
								converter.parseFormat(format));
				} else {
					// With no converter, the value is always rendered as a String.
					Class type = String.class;
					String format = enityUIPropertyInfo == null ? ""
							: enityUIPropertyInfo.getFormat();
					if (format == null || format.length() == 0)
						return defaultConverter.convert(o, type);
					else
						return defaultConverter.convert(o, type, format);
				}
			}
		} catch (Exception e) {
			// Any failure is reported through handleError, and get then returns null.
			handleError(e);
		}
		return null;
	}

	public JsfErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(JsfErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

}
