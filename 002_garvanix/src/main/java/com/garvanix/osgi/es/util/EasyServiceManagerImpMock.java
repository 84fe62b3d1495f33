package com.garvanix.osgi.es.util;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.ComponentConfig;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.log.IMLog;
import com.garvanix.common.log.MLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The service registry outside OSGi: services are registered under an interface name with properties and found by
 * interface name and LDAP filter; {@link #prepareMock(String)} builds a component the way the runtime would.
 */
public class EasyServiceManagerImpMock extends EasyServiceManagerImp implements IEasyServiceManager {
	private static EasyServiceManagerImpMock mock;

	static class Entry {
		String objectClass;
		Dictionary<String, Object> props;
		Object service;
	}

	protected final List<Entry> entries = new ArrayList<Entry>();

	public static synchronized EasyServiceManagerImpMock getMock() {
		if (mock == null) {
			mock = new EasyServiceManagerImpMock();
			mock.registerService(IMLog.class.getName(), null, MLog.getLog());
			mock.registerService(IEasyServiceManager.class.getName(), null, mock);
		}
		return mock;
	}

	/**
	 * Registers a service.
	 * @param clazz the interface name
	 * @param filter the service properties in filter form: (k=v) or (&amp;(k=v)(k2=v2)); null for none
	 * @return the service
	 */
	public Object registerService(String clazz, String filter, Object service) {
		Entry e = new Entry();
		e.objectClass = clazz;
		e.props = parseProperties(filter);
		e.service = service;
		synchronized (entries) {
			entries.add(e);
		}
		return service;
	}

	public void unregisterService(Object service) {
		synchronized (entries) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (entries.get(i).service == service) {
					entries.remove(i);
				}
			}
		}
	}

	static Dictionary<String, Object> parseProperties(String filter) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		if (filter == null) {
			return props;
		}
		int i = 0;
		while ((i = filter.indexOf('(', i)) >= 0) {
			int end = filter.indexOf(')', i);
			if (end < 0) {
				break;
			}
			String kv = filter.substring(i + 1, end);
			int eq = kv.indexOf('=');
			if (eq > 0 && kv.indexOf('(') < 0) {
				props.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
				i = end + 1;
			} else {
				i++;
			}
		}
		return props;
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz, String filter) {
		return (T) getService(clazz.getName(), filter);
	}

	/**
	 * @return the first service registered under the interface whose properties match the filter, null if none
	 */
	public Object getService(String clazz, String filter) {
		Filter f = null;
		if (filter != null && filter.length() > 0) {
			try {
				f = FrameworkUtil.createFilter(substituteVariables(filter));
			} catch (InvalidSyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
		synchronized (entries) {
			for (Entry e : entries) {
				if (e.objectClass.equals(clazz) && (f == null || f.match(e.props))) {
					return e.service;
				}
			}
		}
		return null;
	}

	@Override
	public Object getService(Class caller, Bundle bundle, String interfaceName, String filter) {
		return getService(interfaceName, filter);
	}

	@Override
	public Object getServiceFromExternal(Class caller, String interfaceName, String filter) {
		return getService(interfaceName, filter);
	}

	/**
	 * Gives the standalone instance of a class: its static getMock() if it has one; else a new instance with its
	 * {@link com.garvanix.common.annotations.es.ESRef} fields filled from this registry, activated with a null
	 * context and registered under its service interfaces.
	 */
	public static Object prepareMock(String className) {
		try {
			Class<?> cls = loadClass(className);
			try {
				Method gm = cls.getMethod("getMock");
				if (Modifier.isStatic(gm.getModifiers()) && gm.getParameterTypes().length == 0) {
					return gm.invoke(null);
				}
			} catch (NoSuchMethodException e) {
				// build it here
			}
			EasyServiceManagerImpMock esm = getMock();
			ComponentConfig cc = ComponentConfig.forClass(cls);
			for (String itf : cc.getService().getInterfaces()) {
				Object old = esm.getService(itf, null);
				if (old != null && old.getClass() == cls) {
					return old;
				}
			}
			Object imp = cls.newInstance();
			esm.injectReferences(imp, cc);
			invokeLifecycle(imp, "activate", null);
			EasyService es = cls.getAnnotation(EasyService.class);
			if (es == null || !es.noservice()) {
				StringBuilder props = new StringBuilder();
				for (Map.Entry<String, Object> p : cc.getService().getProperties().entrySet()) {
					props.append('(').append(p.getKey()).append('=').append(p.getValue()).append(')');
				}
				for (String itf : cc.getService().getInterfaces()) {
					esm.registerService(itf, props.length() == 0 ? null : props.toString(), imp);
				}
			}
			return imp;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("can't prepare " + className, e);
		}
	}

	static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader tccl = Thread.currentThread().getContextClassLoader();
		if (tccl != null) {
			try {
				return tccl.loadClass(className);
			} catch (ClassNotFoundException e) {
				// try our own loader
			}
		}
		return Class.forName(className);
	}
}
