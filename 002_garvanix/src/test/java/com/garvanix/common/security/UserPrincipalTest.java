/*
 * Checks that an EasyPrincipal whose user is set can be added to, found in and removed from a
 * Subject's principal set.
 */
package com.garvanix.common.security;

import static org.junit.Assert.assertTrue;

import com.garvanix.common.security.auth.EasyPrincipal;

import javax.security.auth.Subject;

import org.junit.Test;

public class UserPrincipalTest {

	@Test
	public void principalNamedByItsUserIsFoundInItsSubject() {
		EasyPrincipal p = new EasyPrincipal();
		p.setUser("bob");
		Subject s = new Subject();
		s.getPrincipals().add(p);
		assertTrue(s.getPrincipals().contains(p));
		assertTrue(s.getPrincipals().remove(p));
	}
}
