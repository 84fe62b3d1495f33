package com.garvanix.common.ejb;

import com.garvanix.aas.rt.IPermissionDetail;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Permission for operations ("create", "update", "update.&lt;field&gt;", "delete", "view", custom operation names) on
 * an entity, or on every entity of a class when the resource is the Class. The complex operation map carries the
 * details of a custom operation (see {@link IPermissionDetail}).
 */
public class EntityPermission extends Permission implements IPermissionDetail {
	private static final long serialVersionUID = 1L;

	public static final String ALL_OPERATIONS = "*";

	protected Object resource;
	protected String[] operations = new String[0];
	protected Map<String, Object> complexOperationTargetMap;

	public EntityPermission() {
		super("entity");
	}

	/**
	 * @param resource an entity or an entity class
	 */
	public EntityPermission(Object resource, String[] operations) {
		super("entity");
		this.resource = resource;
		setOperations(operations);
	}

	/**
	 * @return the class of the resource, null without one
	 */
	public Class getEntityClass() {
		if (resource == null) {
			return null;
		}
		return resource instanceof Class ? (Class) resource : resource.getClass();
	}

	public Object getResource() {
		return resource;
	}

	public void setResource(Object resource) {
		this.resource = resource;
	}

	public String[] getOperations() {
		return operations;
	}

	public void setOperations(String[] operations) {
		this.operations = operations == null ? new String[0] : operations;
	}

	public Map<String, Object> getComplexOperationTargetMap() {
		return complexOperationTargetMap;
	}

	public void setComplexOperationTargetMap(Map<String, Object> complexOperationTargetMap) {
		this.complexOperationTargetMap = complexOperationTargetMap;
	}

	public boolean getUsable() {
		return true;
	}

	public boolean getAssignable() {
		return false;
	}

	public boolean getDelegatable() {
		return false;
	}

	public Permission getJavaPermission() {
		return this;
	}

	/**
	 * True when p is an EntityPermission on the same entity (or an entity of this class, when this resource is a
	 * class) whose operations are all among these ("*" holds all).
	 */
	@Override
	public boolean implies(Permission p) {
		if (!(p instanceof EntityPermission)) {
			return false;
		}
		EntityPermission ep = (EntityPermission) p;
		Class c = getEntityClass();
		Class pc = ep.getEntityClass();
		if (c == null || pc == null || !c.isAssignableFrom(pc)) {
			return false;
		}
		if (!(resource instanceof Class) && !resource.equals(ep.resource)) {
			return false;
		}
		Set<String> ops = new HashSet<String>(Arrays.asList(operations));
		if (ops.contains(ALL_OPERATIONS)) {
			return true;
		}
		return ops.containsAll(Arrays.asList(ep.operations));
	}

	@Override
	public String getActions() {
		return String.join(",", operations);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EntityPermission)) {
			return false;
		}
		EntityPermission ep = (EntityPermission) obj;
		return (resource == null ? ep.resource == null : resource.equals(ep.resource))
				&& Arrays.equals(operations, ep.operations);
	}

	@Override
	public int hashCode() {
		return (resource == null ? 0 : resource.hashCode()) * 31 + Arrays.hashCode(operations);
	}

	@Override
	public String toString() {
		Class c = getEntityClass();
		return "(EntityPermission " + (c == null ? "-" : c.getName()) + " " + getActions() + ")";
	}
}
