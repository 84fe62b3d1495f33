package com.garvanix.common.es;

import com.garvanix.common.security.UserPrincipal;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * The session of the current thread; set by the HTTP adaptors around each request.
 */
public class SessionContext {
	/** the session attribute holding the Subject of the current login */
	public static final String CURRENT_SUBJECT = "ILoginService.current_subject";

	private static final ThreadLocal<ISession> current = new ThreadLocal<ISession>();

	public static ISession getSession() {
		return current.get();
	}

	public static void setSession(ISession session) {
		if (session == null) {
			current.remove();
		} else {
			current.set(session);
		}
	}

	/**
	 * @return the user of the current login, or null when nobody is logged in
	 */
	public static Object getCurrentUser() {
		ISession session = getSession();
		if (session == null) {
			return null;
		}
		Subject subject = (Subject) session.getAttribute(CURRENT_SUBJECT);
		if (subject == null) {
			return null;
		}
		Set<UserPrincipal> ps = subject.getPrincipals(UserPrincipal.class);
		return ps.isEmpty() ? null : ps.iterator().next().getUser();
	}
}
