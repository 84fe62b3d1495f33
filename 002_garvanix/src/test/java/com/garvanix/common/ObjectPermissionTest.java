/*
 * Checks the implication rule of ObjectPermission: one built from an interface alone implies any
 * method subset of it, a method list implies only its own subsets, and nothing implies across
 * interfaces.
 */
package com.garvanix.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ObjectPermissionTest {

	@Test
	public void impliesTheSameInterfaceAndHeldMethods() {
		ObjectPermission all = new ObjectPermission(List.class);
		ObjectPermission getSize = new ObjectPermission(List.class, "get", "size");
		assertTrue(all.implies(getSize));
		assertTrue(getSize.implies(new ObjectPermission(List.class, "size")));
		assertFalse(getSize.implies(new ObjectPermission(List.class, "add")));
		assertFalse(getSize.implies(all));
		assertFalse(all.implies(new ObjectPermission(Map.class, "size")));
	}
}
