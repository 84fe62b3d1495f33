package com.garvanix.osgi.es.util;

import com.garvanix.common.es.ComponentConfig;
import com.garvanix.common.es.ESRefInfo;
import com.garvanix.common.es.IEasyServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;

/**
 * The EasyService runtime: turns the {@link com.garvanix.common.annotations.es.EasyService} classes of the started
 * bundles into components and wires their {@link com.garvanix.common.annotations.es.ESRef}s.
 */
public class EasyServiceManagerImp implements IEasyServiceManager {
	protected static EasyServiceManagerImp single;
	private static final Pattern VAR = Pattern.compile("#\\{([^}]+)\\}");
	private static Properties vars;

	public static EasyServiceManagerImp getSingle() {
		return single;
	}

	public Object getService(Class caller, Bundle bundle, String interfaceName, String filter) {
		return null;
	}

	/**
	 * Looks a service up in the whole registry.
	 */
	public Object getServiceFromExternal(Class caller, String interfaceName, String filter) {
		return getService(caller, null, interfaceName, filter);
	}

	public Map<String, ComponentConfig> getDSMapFromCache(Bundle bundle) {
		return Collections.emptyMap();
	}

	public ClassLoader getBunldeClassLoader(Bundle bundle) {
		return null;
	}

	public boolean isRefFrontClassNeedCreated(ESRefInfo ref) {
		return false;
	}

	public String removeRefFrontClass(ESRefInfo ref) {
		return ref.getRefInterface();
	}

	public void clearServiceComponentInstanceInSession(String interfaceName) {
	}

	/**
	 * @return the service a reference resolves to now, or null
	 */
	protected Object resolveReference(Class caller, ESRefInfo ref) {
		return getService(caller, null, ref.getRefInterface(), ref.getTarget());
	}

	/**
	 * Fills the reference fields of an instance (or calls their bind methods) with the services available now.
	 */
	public void injectReferences(Object instance, ComponentConfig cc) throws Exception {
		for (ESRefInfo ref : cc.getRefMap().values()) {
			Object svc = resolveReference(instance.getClass(), ref);
			if (svc != null) {
				bind(instance, ref, svc);
			}
		}
	}

	/**
	 * Hands one service to a reference: calls its bind method, or sets its field.
	 * @param instance the component; null for a static field
	 */
	public static void bind(Object instance, ESRefInfo ref, Object svc) throws Exception {
		if (ref.getBind() != null) {
			callOne(instance, ref.getBind(), svc);
		} else if (ref.getFieldName() != null) {
			setField(instance, ref, svc);
		}
	}

	/**
	 * Takes one service away from a reference: calls its unbind method, or clears its field.
	 */
	public static void unbind(Object instance, ESRefInfo ref, Object svc) throws Exception {
		if (ref.getUnbind() != null) {
			callOne(instance, ref.getUnbind(), svc);
		} else if (ref.getBind() == null && ref.getFieldName() != null) {
			setField(instance, ref, null);
		}
	}

	static void setField(Object instance, ESRefInfo ref, Object svc) throws Exception {
		Class c = instance == null ? Class.forName(ref.getDeclaringClass()) : instance.getClass();
		while (c != null && !c.getName().equals(ref.getDeclaringClass())) {
			c = c.getSuperclass();
		}
		if (c == null) {
			return;
		}
		Field f = c.getDeclaredField(ref.getFieldName());
		f.setAccessible(true);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : instance, svc);
	}

	static void callOne(Object instance, String name, Object arg) throws Exception {
		for (Class c = instance.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == 1
						&& (arg == null || m.getParameterTypes()[0].isInstance(arg))) {
					m.setAccessible(true);
					try {
						m.invoke(instance, arg);
					} catch (InvocationTargetException e) {
						throw unwrap(e);
					}
					return;
				}
			}
		}
		throw new NoSuchMethodException(name + " in " + instance.getClass().getName());
	}

	static Exception unwrap(InvocationTargetException e) {
		Throwable t = e.getTargetException();
		if (t instanceof Error) {
			throw (Error) t;
		}
		return (Exception) t;
	}

	/**
	 * Calls a lifecycle method (activate/deactivate) taking a ComponentContext, if the class has one.
	 */
	public static void invokeLifecycle(Object instance, String name, Object context) throws Exception {
		for (Class c = instance.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0].getName().equals("org.osgi.service.component.ComponentContext")) {
					m.setAccessible(true);
					try {
						m.invoke(instance, context);
					} catch (InvocationTargetException e) {
						throw unwrap(e);
					}
					return;
				}
			}
		}
	}

	/**
	 * Replaces each <code>#{name}</code> with the system property, else the entry of the installation's
	 * var.properties; unknown names are left as they are.
	 */
	public static String substituteVariables(String s) {
		if (s == null || s.indexOf("#{") < 0) {
			return s;
		}
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1));
			if (v == null) {
				v = installationVars().getProperty(m.group(1));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static synchronized Properties installationVars() {
		if (vars == null) {
			vars = new Properties();
			String p = System.getProperty("GARVANIX_ES_CFG_VAR_PATH");
			String cfg = System.getProperty("GARVANIX_ES_CFG_PATH");
			File f = p != null ? new File(p) : cfg != null ? new File(new File(cfg).getAbsoluteFile().getParentFile(), "var.properties") : null;
			if (f != null && f.isFile()) {
				try {
					Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
					try {
						vars.load(r);
					} finally {
						r.close();
					}
				} catch (Exception e) {
					// no variables
				}
			}
		}
		return vars;
	}

	/**
	 * Starts components described at run time.
	 */
	public class DynamicServiceActivator {
		public void activate(List<ComponentConfig> configs, Bundle bundle) {
		}
	}

	public DynamicServiceActivator getDynamicServiceActivator() {
		return new DynamicServiceActivator();
	}
}
