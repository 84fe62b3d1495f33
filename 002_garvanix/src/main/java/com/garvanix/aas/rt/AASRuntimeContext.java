package com.garvanix.aas.rt;

import java.security.Permission;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a rule or an expression is evaluated against. Its variables: <code>env</code> (the environment, by default
 * a map with <code>time</code>, the current time), <code>user</code> (the current user), and, once a permission is
 * filled in, <code>res</code> (its resource), <code>ops</code> (its operations) and <code>copts</code> (its
 * complex operation map, see {@link IPermissionDetail}).
 */
public class AASRuntimeContext {
	protected Map<String, Object> variables = new HashMap<String, Object>();
	protected Object env;
	protected Object user;
	protected Permission permission;

	/**
	 * @param env the environment, null for the default one
	 * @param p the permission under test, or null
	 */
	public void fillEnv(Object env, Permission p) {
		if (env == null) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("time", new Date());
			env = m;
		}
		this.env = env;
		variables.put("env", env);
		if (p != null) {
			fillPermission(p);
		}
	}

	public void fillInitUser(Object currentUser) {
		this.user = currentUser;
		variables.put("user", currentUser);
	}

	public void fillPermission(Permission p) {
		this.permission = p;
		if (p instanceof IPermissionDetail) {
			IPermissionDetail pd = (IPermissionDetail) p;
			variables.put("res", pd.getResource());
			variables.put("ops", pd.getOperations());
			variables.put("copts", pd.getComplexOperationTargetMap());
		} else {
			variables.put("res", p.getName());
			String actions = p.getActions();
			variables.put("ops", actions == null || actions.length() == 0 ? new String[0] : actions.split(","));
			variables.put("copts", null);
		}
	}

	/**
	 * @throws NoSuchPropertityException when the context has no such variable
	 */
	public Object getVariable(String name) throws NoSuchPropertityException {
		if (!variables.containsKey(name)) {
			throw new NoSuchPropertityException("no variable " + name);
		}
		return variables.get(name);
	}

	public Object getEnv() {
		return env;
	}

	public Object getUser() {
		return user;
	}

	public Permission getPermission() {
		return permission;
	}
}
