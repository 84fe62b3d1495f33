/*
 * Keeps, for each persistence unit whose EntityManager service appears, one component built from a
 * pool factory and one built from an id-generator factory. Both are configured with a Properties
 * holding the unit name and bundle id. While a factory is unbound, the unit's map slot holds that
 * Properties as a placeholder. Binding the factory later swaps every placeholder for a new
 * instance, and unbinding disposes the instances and restores the placeholders from
 * unitPropertiesMap. On factory binding, generator instances are created only once the pool
 * factory is bound, but addingNotify creates them whenever the generator factory itself is bound.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.ESRef.CardinalityType;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.reflect.FieldAccesser;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.naming.Context;
import javax.persistence.EntityManager;

import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

@EasyService(noservice = true)
public class EntityManageRelatedServiceActivator {

	/**
	 * Bound with zero-to-many cardinality, so the component can exist with no EntityManager, and
	 * addingNotify and removeNotify run for each EntityManager service that comes and goes.
	 */
	@ESRef(bind = "addingNotify", unbind = "removeNotify", cardinality = CardinalityType.ZERO_N)
	EntityManager latestEm;

	@ESRef(target = "(type=simple)")
	Context jndictx;
	@ESRef(bind = "setComponentFactory", unbind = "unsetComponentFactory", target = "(component.factory=com.garvanix.common.ejb.relation.IEntityFullInfoPool_ES_Factory)")
	ComponentFactory cf;

	@ESRef(bind = "setIdGeneratorServiceFactory", target = "(component.factory=com.garvanix.common.ejb.manage.IdGeneratorService_ES_Factory)")
	ComponentFactory idGeneratorServiceFactory;

	/**
	 * Per unit, holds either a ComponentInstance or, while no pool factory is bound, the unit's
	 * Dictionary; the bind and unbind methods tell the two apart with instanceof.
	 */
	Map<String, Object> poolInstanceMap = Collections
			.synchronizedMap(new HashMap<String, Object>());

	Map<String, Object> generatorInstanceMap = Collections
			.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Kept apart from the factory state so unbinding a factory can put the Dictionary placeholders
	 * back.
	 */
	Map<String, Dictionary> unitPropertiesMap = Collections
			.synchronizedMap(new HashMap<String, Dictionary>());

	public void removeNotify(EntityManager em) throws SecurityException,
			NoSuchFieldException {
		this.latestEm = em;

		// Reads the EntityManager's field named unit by reflection; if it has no such field,
		// NoSuchFieldException is thrown before any map is touched.
		FieldAccesser<EntityManager, String> fa = new FieldAccesser<EntityManager, String>(
				em, "unit");

		String unit = fa.get();

		this.unitPropertiesMap.remove(unit);
		// A Dictionary placeholder needs no cleanup, so only a real ComponentInstance is disposed.
		if (this.poolInstanceMap.containsKey(unit)) {
			Object v = this.poolInstanceMap.remove(unit);
			if (v instanceof ComponentInstance) {
				((ComponentInstance) v).dispose();
			}
		}
		if (this.generatorInstanceMap.containsKey(unit)) {
			Object v = this.generatorInstanceMap.remove(unit);
			if (v instanceof ComponentInstance) {
				((ComponentInstance) v).dispose();
			}
		}

	}

	public void addingNotify(EntityManager em) throws SecurityException,
			NoSuchFieldException {

		FieldAccesser<EntityManager, String> fa = new FieldAccesser<EntityManager, String>(
				em, "unit");
		FieldAccesser<EntityManager, Long> fa2 = new FieldAccesser<EntityManager, Long>(
				em, "bundleId");

		String unit = fa.get();

		// Properties is a Hashtable, so a null bundleId or unit makes put throw
		// NullPointerException before any of the three maps changes.
		Dictionary d = new Properties();
		d.put("bundleId", fa2.get());
		d.put("unit", unit);
		this.unitPropertiesMap.put(unit, d);

		// With no pool factory bound, the Dictionary itself is stored so that setComponentFactory
		// can build the instance later.
		this.poolInstanceMap.put(unit, this.cf == null ? d : this.cf
				.newInstance(d));
		this.generatorInstanceMap.put(unit,
				this.idGeneratorServiceFactory == null ? d
						: this.idGeneratorServiceFactory.newInstance(d));
	}

	public void setComponentFactory(ComponentFactory cf) {

		for (Entry<String, Object> entry : this.poolInstanceMap.entrySet()) {
			if (entry.getValue() instanceof Dictionary) {
				entry.setValue(cf.newInstance((Dictionary) entry.getValue()));
			}
		}

		this.cf = cf;

		// Generators left as placeholders while the pool factory was missing are created here by
		// re-running the generator bind.
		if (this.idGeneratorServiceFactory != null) {
			// now that the pool factory is bound, create the pending generators
			this.setIdGeneratorServiceFactory(this.idGeneratorServiceFactory);
		}
	}

	public void unsetComponentFactory(ComponentFactory cf) {

		for (Entry<String, Object> entry : this.poolInstanceMap.entrySet()) {
			if (entry.getValue() instanceof ComponentInstance) {
				((ComponentInstance) entry.getValue()).dispose();
			}
		}
		// Every slot is reset to the unit Dictionaries, so a later bind rebuilds the pool instance
		// for every known unit.
		this.poolInstanceMap.clear();
		this.poolInstanceMap.putAll(this.unitPropertiesMap);
		this.cf = null;
	}

	public void setIdGeneratorServiceFactory(
			ComponentFactory idGeneratorServiceFactory) {
		this.idGeneratorServiceFactory = idGeneratorServiceFactory;
		// The factory is still stored, so setComponentFactory can pass it back in once the pool
		// factory arrives.
		if (this.cf == null) {
			return; // pool factory not bound yet, so generators are not created
		}
		for (Entry<String, Object> entry : this.generatorInstanceMap.entrySet()) {
			if (entry.getValue() instanceof Dictionary) {
				entry.setValue(idGeneratorServiceFactory
						.newInstance((Dictionary) entry
								.getValue()));
			}
		}
	}

	public void unsetIdGeneratorServiceFactory(ComponentFactory cf) {
		for (Entry<String, Object> entry : this.generatorInstanceMap.entrySet()) {
			if (entry.getValue() instanceof ComponentInstance) {
				((ComponentInstance) entry.getValue()).dispose();
			}
		}
		// Same reset as unsetComponentFactory, but for generator slots; pool instances are left
		// running.
		this.generatorInstanceMap.clear();
		this.generatorInstanceMap.putAll(this.unitPropertiesMap);
		this.idGeneratorServiceFactory = null;
	}

}
