/*
 * Builds the runtime description of a component class by reflection. forClass reads the
 * EasyService annotation into the name and ServiceConfig, then scans every field of the class and
 * its superclasses for ESRef annotations and turns each into an ESRefInfo stored in refMap under
 * its name. Without the annotation, the component keeps the ServiceConfig defaults and only its
 * references are read.
 */
package com.garvanix.common.es;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.NULL;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.annotations.es.ScopeType;
import com.garvanix.common.annotations.es.TxType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime description of one {@link com.garvanix.common.annotations.es.EasyService} class.
 */
public class ComponentConfig {
	String name;
	String implementation;
	/**
	 * Holds the defaults kept when the class has no EasyService annotation.
	 */
	ServiceConfig service = new ServiceConfig();
	/**
	 * Insertion order keeps references in scan order, subclass first.
	 */
	Map<String, ESRefInfo> refMap = new LinkedHashMap<String, ESRefInfo>();

	/**
	 * How the component is published.
	 */
	public static class ServiceConfig {
		List<String> interfaces = new ArrayList<String>();
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		boolean immediate = true;
		boolean factory;
		boolean noservice;
		ScopeType scope = ScopeType.STATELESS;
		TxType txType = TxType.BMT;

		public List<String> getInterfaces() {
			return interfaces;
		}

		public Map<String, Object> getProperties() {
			return properties;
		}

		public boolean isImmediate() {
			return immediate;
		}

		public void setImmediate(boolean immediate) {
			this.immediate = immediate;
		}

		public boolean isFactory() {
			return factory;
		}

		public void setFactory(boolean factory) {
			this.factory = factory;
		}

		public boolean isNoservice() {
			return noservice;
		}

		public void setNoservice(boolean noservice) {
			this.noservice = noservice;
		}

		public ScopeType getScope() {
			return scope;
		}

		public void setScope(ScopeType scope) {
			this.scope = scope;
		}

		public TxType getTxType() {
			return txType;
		}

		public void setTxType(TxType txType) {
			this.txType = txType;
		}
	}

	/**
	 * Reads the {@link EasyService} annotation of a class and the {@link ESRef}s of its fields (inherited and static
	 * ones included).
	 */
	public static ComponentConfig forClass(Class<?> cls) {
		EasyService es = cls.getAnnotation(EasyService.class);
		ComponentConfig cc = new ComponentConfig();
		cc.implementation = cls.getName();
		// An empty annotation name counts as unset, so the class name is used.
		cc.name = es == null || es.name().length() == 0 ? cls.getName() : es.name();
		if (es != null) {
			ServiceConfig sc = cc.service;
			sc.factory = es.componetfactory();
			// A component factory is never immediate, whatever the annotation says.
			sc.immediate = es.immediate() && !es.componetfactory();
			sc.noservice = es.noservice();
			sc.scope = es.scope();
			sc.txType = es.txType();
			// With noservice set, the interface list stays empty.
			if (!es.noservice()) {
				if (es.interfaces().length > 0) {
					for (Class i : es.interfaces()) {
						sc.interfaces.add(i.getName());
					}
				} else {
					// Collects only the interfaces each class declares directly, subclass first;
					// the set drops repeats but keeps their order.
					LinkedHashSet<String> all = new LinkedHashSet<String>();
					for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
						collectInterfaces(c, all);
					}
					sc.interfaces.addAll(all);
				}
			}
			for (Property p : es.properties()) {
				sc.properties.put(p.name(), new PropertyInfo(p).eval());
			}
			for (String pe : es.propertyEntries()) {
				// Entries without '=', or starting with it, are skipped; "a = b" gives key "a" and
				// text value "b", replacing any earlier value for "a", including one from
				// properties().
				int eq = pe.indexOf('=');
				if (eq > 0) {
					sc.properties.put(pe.substring(0, eq).trim(), pe.substring(eq + 1).trim());
				}
			}
		}
		// getDeclaredFields includes private and static fields, so each class in the chain is
		// scanned on its own.
		for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ESRef r = f.getAnnotation(ESRef.class);
				if (r == null) {
					continue;
				}
				ESRefInfo ri = new ESRefInfo();
				ri.setName(r.name().length() == 0 ? f.getName() : r.name());
				// Object.class counts as unset, so the field's declared type is the interface.
				ri.setRefInterface(r.refInterface() == Object.class ? f.getType().getName() : r.refInterface().getName());
				ri.setTarget(r.target().length() == 0 ? null : r.target());
				ri.setPolicy(r.policy());
				ri.setCardinality(r.cardinality());
				ri.setBind(r.bind().length() == 0 ? null : r.bind());
				ri.setUnbind(r.unbind().length() == 0 ? null : r.unbind());
				ri.setLocal(r.local());
				ri.setRemoteBaseURL(r.remoteBaseURL().length() == 0 ? null : r.remoteBaseURL());
				ri.setFieldName(f.getName());
				ri.setDeclaringClass(c.getName());
				ri.setStaticField(Modifier.isStatic(f.getModifiers()));
				// The first reference of a name wins, so a subclass field hides a superclass field
				// with the same reference name; addRef alone would overwrite.
				if (!cc.refMap.containsKey(ri.getName())) {
					cc.addRef(ri);
				}
			}
		}
		return cc;
	}

	private static void collectInterfaces(Class c, LinkedHashSet<String> all) {
		for (Class i : c.getInterfaces()) {
			all.add(i.getName());
		}
	}

	/**
	 * @return true when instances are created by someone else (JSF, TopLink, ...), not by the runtime
	 */
	public static boolean isBeanFactoryCreated(Class<?> cls) {
		EasyService es = cls.getAnnotation(EasyService.class);
		// Any beanFactory other than the NULL marker class counts as set.
		return es != null && es.beanFactory() != NULL.class;
	}

	/**
	 * @return the component name (the implementation class name unless the annotation names it)
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public ServiceConfig getService() {
		return service;
	}

	public Map<String, ESRefInfo> getRefMap() {
		return refMap;
	}

	public void addRef(ESRefInfo ref) {
		// Keyed by reference name; a later ref of the same name replaces the earlier one.
		refMap.put(ref.getName(), ref);
	}
}
