package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.es.ParamList;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods of a remote interface, found by a key: the method name when it is not overloaded,
 * <code>name_&lt;number of parameters&gt;</code> always, and <code>name(type,...)</code> when several methods
 * share name and number of parameters. {@link #getMethodString(Method)} gives the shortest key that finds a method.
 */
public class MangleClassInfo {
	final Class type;
	final List<Method> methods = new ArrayList<Method>();
	final Map<String, Method> index = new HashMap<String, Method>();
	final Map<Method, String> keys = new HashMap<Method, String>();

	public MangleClassInfo(Class type) {
		this.type = type;
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Method m : type.getMethods()) {
			if (Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			methods.add(m);
			count(counts, m.getName());
			count(counts, m.getName() + "_" + m.getParameterTypes().length);
		}
		for (Method m : methods) {
			String n = m.getName();
			String na = n + "_" + m.getParameterTypes().length;
			String key;
			if (counts.get(n) == 1) {
				key = n;
			} else if (counts.get(na) == 1) {
				key = na;
			} else {
				StringBuilder sb = new StringBuilder(n).append('(');
				for (Class p : m.getParameterTypes()) {
					sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ",").append(p.getName());
				}
				key = sb.append(')').toString();
			}
			keys.put(m, key);
			index.put(key, m);
			if (counts.get(na) == 1 || !index.containsKey(na)) {
				index.put(na, m);
			}
			if (!index.containsKey(n)) {
				index.put(n, m);
			}
		}
	}

	private static void count(Map<String, Integer> counts, String k) {
		Integer c = counts.get(k);
		counts.put(k, c == null ? 1 : c + 1);
	}

	public Class getType() {
		return type;
	}

	/**
	 * @return the method of the key, null if there is none
	 */
	public Method getMethod(String key) {
		return index.get(key);
	}

	/**
	 * @return the key that names the method on the wire
	 */
	public String getMethodString(Method method) {
		String k = keys.get(method);
		return k != null ? k : method.getName();
	}

	/**
	 * @return the parameter names of the method's {@link ParamList}, null without one
	 */
	public String[] getParamList(Method method) {
		ParamList pl = method.getAnnotation(ParamList.class);
		return pl == null ? null : pl.value();
	}

	public Collection<Method> getMethods() {
		return methods;
	}
}
