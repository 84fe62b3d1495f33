/*
 * Declares the login operations of a session: by client IP, by name and password, as the anonymous
 * user, or by a credential, plus logout and queries of the current user, artifact and status.
 * Every login and logout operation has an AndGetStatus variant that returns a LoginStatus.
 * Failures are reported as LoginException.
 */
package com.garvanix.common.security.auth;

import javax.security.auth.login.LoginException;

/**
 * Logins of the current session through JAAS. The Subject of a login is kept in the session attribute
 * <code>ILoginService.current_subject</code>.
 */
public interface ILoginService {

	Object loginByIp() throws LoginException;

	Object loginByNamePassword(String user, String password) throws LoginException;

	Object loginByAnonymousUser() throws LoginException;

	Object loginByCredential(Object credential) throws LoginException;

	void logout() throws LoginException;

	Object getUser();

	String getArtifact();

	void updateUser(Object user);

	long getLastUpdateTime();

	/**
	 * LoginFullStatus is a LoginStatus that also carries the user object.
	 */
	LoginFullStatus getLoginFullStatus();

	LoginStatus getLoginStatus();

	/**
	 * The getFullStatus flag is passed by the caller with each login. What it selects is up to the
	 * implementation.
	 */
	LoginStatus loginByAnonymousUserAndGetStatus(boolean getFullStatus) throws LoginException;

	LoginStatus loginByCredentialAndGetStatus(Object credential, boolean getFullStatus) throws LoginException;

	LoginStatus loginByIpAndGetStatus(boolean getFullStatus) throws LoginException;

	LoginStatus loginByNamePasswordAndGetStatus(String user, String password, boolean getFullStatus)
			throws LoginException;

	LoginStatus logoutAndGetStatus() throws LoginException;
}
