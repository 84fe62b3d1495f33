package com.garvanix.limit;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Runs actions as a Subject.
 */
public class ActionUtil {

	/**
	 * Runs the action with the Subject's principals in the access control context, as {@link Subject#doAs}.
	 * @return what the action returns
	 */
	@SuppressWarnings("unchecked")
	public static Object runAs(Subject subject, PrivilegedAction action) {
		return Subject.doAs(subject, action);
	}
}
