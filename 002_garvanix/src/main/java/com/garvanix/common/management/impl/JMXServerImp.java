/*
 * Registers arbitrary objects in the platform MBeanServer by wrapping each one in BeanDMBean, a
 * reflective dynamic MBean, and remembers the name each object got so it can be removed later. The
 * wrapped map is guarded by this object's lock, so wrapping, unregistering and deactivation never
 * interleave. On component deactivation, every object still registered is unregistered.
 */
package com.garvanix.common.management.impl;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.management.ESJMXException;
import com.garvanix.common.management.IJMXServer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.osgi.service.component.ComponentContext;

/**
 * The JMX server of the framework: the platform MBeanServer. Plain objects are registered as dynamic MBeans named
 * <code>&lt;package&gt;:type=&lt;simple class name&gt;</code> (<code>,id=2</code>, … for further objects of a class).
 */
@EasyService(interfaces = IJMXServer.class)
public class JMXServerImp implements IJMXServer {
	/**
	 * Identity keys mean two equal but distinct objects get separate MBeans, and an object's
	 * equals or hashCode cannot confuse the lookup.
	 */
	final Map<Object, ObjectName> wrapped = new IdentityHashMap<Object, ObjectName>();

	public MBeanServer getNativeMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	public synchronized void wrap2DMBean(Object bean) {
		// Wrapping an object that is already wrapped does nothing, so its MBean name stays the
		// same.
		if (wrapped.containsKey(bean)) {
			return;
		}
		Class<?> c = bean.getClass();
		// When getPackage returns null, the domain falls back to "default".
		String prefix = (c.getPackage() == null ? "default" : c.getPackage().getName()) + ":type=" + c.getSimpleName();
		try {
			ObjectName name = new ObjectName(prefix);
			// Tries the bare name first, then id=2, id=3 and so on until a free name is found. For
			// example, a third object of class a.B becomes a:type=B,id=3.
			for (int i = 2; getNativeMBeanServer().isRegistered(name); i++) {
				name = new ObjectName(prefix + ",id=" + i);
			}
			getNativeMBeanServer().registerMBean(new BeanDMBean(bean), name);
			// The map entry is written only after registration succeeds, so a failed registration
			// leaves nothing to unregister.
			wrapped.put(bean, name);
		} catch (JMException e) {
			throw new ESJMXException(e);
		}
	}

	public synchronized void unregisterWrapedDMBean(Object bean) {
		// The entry is removed before unregistering, so the object is forgotten even if
		// unregisterMBean throws. Objects that were never wrapped are ignored.
		ObjectName name = wrapped.remove(bean);
		if (name != null) {
			try {
				getNativeMBeanServer().unregisterMBean(name);
			} catch (JMException e) {
				throw new ESJMXException(e);
			}
		}
	}

	protected synchronized void deactivate(ComponentContext context) {
		// Iterates over a copy of the keys because unregisterWrapedDMBean removes entries from the
		// map; the lock is reentrant, so the nested synchronized call proceeds.
		for (Object bean : new ArrayList<Object>(wrapped.keySet())) {
			unregisterWrapedDMBean(bean);
		}
	}

	/**
	 * An object as a read-only dynamic MBean: its public getters of values (primitives, strings, numbers, dates,
	 * collections, maps and arrays of them) are the attributes, its other public methods the operations.
	 */
	static class BeanDMBean implements DynamicMBean {
		final Object bean;
		/**
		 * Attribute names map to their getter, keyed by the method name without its get or is
		 * prefix; for example, getHeapSize becomes HeapSize.
		 */
		final Map<String, Method> getters = new LinkedHashMap<String, Method>();
		final List<Method> operations = new ArrayList<Method>();
		final MBeanInfo info;

		BeanDMBean(Object bean) throws IntrospectionException {
			this.bean = bean;
			List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
			List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
			for (Method m : bean.getClass().getMethods()) {
				// Object's own methods and static methods are skipped, so getClass, hashCode and
				// the like never appear as attributes or operations.
				if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				String n = m.getName();
				// start is the prefix length: 3 for get, 2 for is only when the return type is
				// primitive boolean, and 0 otherwise. So isReady returning Boolean becomes an
				// operation.
				int start = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
				// A method counts as an attribute only with a non-empty name after the prefix, no
				// parameters and a value-like return type. For example, getThread() returning a
				// Thread, or get(int), is registered as an operation instead.
				if (start > 0 && n.length() > start && m.getParameterTypes().length == 0 && isValueType(m.getReturnType())) {
					getters.put(n.substring(start), m);
					// Passing the getter as the read method and null as the write method lets
					// MBeanAttributeInfo take the type from the getter and report the attribute as
					// read-only.
					attrs.add(new MBeanAttributeInfo(n.substring(start), n, m, null));
				} else {
					operations.add(m);
					ops.add(new MBeanOperationInfo(n, m));
				}
			}
			info = new MBeanInfo(bean.getClass().getName(), "wrapped " + bean.getClass().getName(),
					attrs.toArray(new MBeanAttributeInfo[attrs.size()]), null,
					ops.toArray(new MBeanOperationInfo[ops.size()]), null);
		}

		static boolean isValueType(Class<?> t) {
			// Array types are unwrapped to their innermost component first, so int[][] and
			// String[] count as value types while Thread[] does not.
			while (t.isArray()) {
				t = t.getComponentType();
			}
			return (t.isPrimitive() && t != void.class) || t == String.class || t == Boolean.class || t == Character.class
					|| Number.class.isAssignableFrom(t) || Date.class.isAssignableFrom(t)
					|| Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t);
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
				ReflectionException {
			Method m = getters.get(attribute);
			if (m == null) {
				throw new AttributeNotFoundException(attribute);
			}
			return call(m, null);
		}

		public AttributeList getAttributes(String[] attributes) {
			AttributeList rt = new AttributeList();
			for (String a : attributes) {
				try {
					rt.add(new Attribute(a, getAttribute(a)));
				} catch (JMException e) {
					// left out, as MBeanServer.getAttributes does
				}
			}
			return rt;
		}

		public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute.getName() + " is read-only");
		}

		public AttributeList setAttributes(AttributeList attributes) {
			// An empty result list tells the caller that none of the given attributes were set.
			return new AttributeList();
		}

		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
				ReflectionException {
			// A null params array counts as zero arguments.
			int n = params == null ? 0 : params.length;
			for (Method m : operations) {
				// Operations match by name and argument count, and also by exact class names such
				// as "int" or "java.lang.String" when a signature is given. Without a signature,
				// the first overload of that arity in getMethods order is used.
				if (m.getName().equals(actionName) && m.getParameterTypes().length == n
						&& (signature == null || sameTypes(m.getParameterTypes(), signature))) {
					return call(m, params);
				}
			}
			throw new ReflectionException(new NoSuchMethodException(actionName), "no operation " + actionName);
		}

		static boolean sameTypes(Class<?>[] types, String[] signature) {
			if (types.length != signature.length) {
				return false;
			}
			for (int i = 0; i < types.length; i++) {
				if (!types[i].getName().equals(signature[i])) {
					return false;
				}
			}
			return true;
		}

		Object call(Method m, Object[] params) throws MBeanException, ReflectionException {
			try {
				return m.invoke(bean, params);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				// An exception thrown by the target is wrapped directly in MBeanException. An
				// Error stays inside its InvocationTargetException, because MBeanException takes
				// only an Exception.
				throw new MBeanException(t instanceof Exception ? (Exception) t : e, m.getName() + " failed");
			} catch (IllegalAccessException e) {
				throw new ReflectionException(e);
			}
		}

		public MBeanInfo getMBeanInfo() {
			return info;
		}
	}
}
