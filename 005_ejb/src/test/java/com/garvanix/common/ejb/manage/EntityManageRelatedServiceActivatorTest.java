package com.garvanix.common.ejb.manage;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.ejb.impl.EntityManagerImp;
import com.garvanix.common.reflect.FieldAccesser;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

/**
 * The activator makes a pool and an id generator per EntityManager (unit), once both factories are there.
 */
public class EntityManageRelatedServiceActivatorTest {

	/**
	 * Each live instance is recorded by its "unit" property and dropped on dispose, so live lists
	 * the units created and not yet disposed.
	 */
	static class Factory implements ComponentFactory {
		List<String> live = new ArrayList<String>();

		public ComponentInstance newInstance(final Dictionary props) {
			live.add((String) props.get("unit"));
			return new ComponentInstance() {
				public void dispose() {
					live.remove(props.get("unit"));
				}

				public Object getInstance() {
					return null;
				}
			};
		}
	}

	@Test
	public void instancesFollowTheEntityManagers() throws Exception {
		// an EntityManager of the OSGi kind: its unit and bundle id are fields
		EntityManager em = new EntityManagerImp();
		// The unit and bundle id are written through field reflection, as the OSGi kind of
		// EntityManager holds them.
		new FieldAccesser<EntityManager, String>(em, "unit").set("crud");
		new FieldAccesser<EntityManager, Long>(em, "bundleId").set(7L);
		EntityManageRelatedServiceActivator a = new EntityManageRelatedServiceActivator();
		Factory pools = new Factory();
		Factory generators = new Factory();
		a.addingNotify(em);
		a.setIdGeneratorServiceFactory(generators);
		// With only the generator factory present nothing is created yet, because the activator
		// needs both factories.
		assertEquals("[]", generators.live.toString());
		a.setComponentFactory(pools);
		assertEquals("[crud]", pools.live.toString());
		assertEquals("[crud]", generators.live.toString());
		// the factories go away and come back while the EntityManager stays
		a.unsetComponentFactory(pools);
		a.unsetIdGeneratorServiceFactory(generators);
		assertEquals("[][]", pools.live.toString() + generators.live);
		a.setIdGeneratorServiceFactory(generators);
		a.setComponentFactory(pools);
		assertEquals("[crud][crud]", pools.live.toString() + generators.live);
		// Removing the EntityManager disposes its pool and its generator in both factories.
		a.removeNotify(em);
		assertEquals("[][]", pools.live.toString() + generators.live);
	}
}
