/*
 * Read-only view of one permission entry: resource, operation names, usable, assignable and
 * delegatable flags, a java.security.Permission and a complex-operation target map.
 */
package com.garvanix.aas.rt;

import java.security.Permission;
import java.util.Map;

public interface IPermissionDetail {
	
	/**
	 * Interface fields are implicitly public static final, so these are constants like
	 * INPUT_VALUE_PREFIX.
	 */
	public String TO_VALUE_SUFFIX = "-to";
	public String FROM_VALUE_SUFFIX = "-from";
	public String COMPLEX_OPERATION_NAME = "cpxOp";
	
	public static final String INPUT_VALUE_PREFIX = "input.";
	
	/**
	 * 返回当前条授权策略中的Resource
	 * @return
	 */
	public Object getResource();
	
	public String[] getOperations();
	
	public boolean getUsable();
	
	public boolean getAssignable();
	
	public boolean getDelegatable();
	
	public Permission getJavaPermission();
	
	public Map<String, Object> getComplexOperationTargetMap();
}
