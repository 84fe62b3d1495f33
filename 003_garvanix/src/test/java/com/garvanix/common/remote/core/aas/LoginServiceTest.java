/*
 * Drives LoginService through name and password, address, credential and anonymous logins against
 * a session whose id is over 200 characters long. Each test checks what the login leaves behind:
 * the JAAS Subject under SUBJECT, the artifact under uas_artifact, and the user and status the
 * service reports. Security is switched on once per class in mode false. One test installs its own
 * Policy and SecurityManager to show that a refused RemoteServiceAccessPermission undoes the whole
 * login. Every test starts with a fresh session and a fresh service wired to the mock service
 * manager.
 */
package com.garvanix.common.remote.core.aas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.es.ISession;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.remote.core.RemoteServiceAccessPermission;
import com.garvanix.common.security.UserPrincipal;
import com.garvanix.common.security.auth.LoginFullStatus;
import com.garvanix.osgi.es.util.EasyServiceManagerImp;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins of a session through JAAS (the stand-in login module), with security on.
 */
public class LoginServiceTest {
	/**
	 * Session attribute key where a successful login stores its Subject and where logout removes
	 * it.
	 */
	static final String SUBJECT = "ILoginService.current_subject";
	LoginService ls;
	ISession session;

	@BeforeClass
	public static void securityOn() throws Exception {
		AasTestSupport.securityOn(false);
	}

	@AfterClass
	public static void securityOff() {
		AasTestSupport.securityOff();
	}

	@Before
	public void newSession() throws Exception {
		StringBuilder id = new StringBuilder();
		// Repeats a 14-character chunk until the id reaches at least 200 characters: 14 repeats
		// give 196, so 15 repeats give 210. That is past the 127-byte length that the artifact
		// check in nameAndPassword relies on.
		while (id.length() < 200) {
			id.append("node0123456789");
		}
		session = AasTestSupport.newSession(id.toString());
		ls = new LoginService();
		// The service reaches its collaborators through serviceManager, so this field must be set
		// before any login call.
		ls.serviceManager = EasyServiceManagerImpMock.getMock();
	}

	/**
	 * Reads the id property of a user object by reflection, so the assertions work on whatever
	 * class the service returns.
	 */
	static Object id(Object user) {
		return ClassInfoPool.getDafault().resolvePropertityValue(user, "id");
	}

	@Test
	public void nameAndPassword() throws Exception {
		LoginService.setAid("es");
		assertEquals("demo", id(ls.loginByNamePassword("demo", "demo")));
		Subject s = (Subject) session.getAttribute(SUBJECT);
		assertEquals("demo", s.getPrincipals(UserPrincipal.class).iterator().next().getName());
		assertEquals(4, ls.getLoginStatus().getType());
		// the artifact of a session id longer than 127 bytes
		assertTrue(ls.getArtifact().startsWith("p-"));
		assertEquals(ls.getArtifact(), session.getAttribute("uas_artifact"));
		ls.logout();
		assertNull(ls.getUser());
		assertNull(session.getAttribute(SUBJECT));
	}

	@Test
	public void wrongPassword() throws Exception {
		try {
			ls.loginByNamePassword("demo", "nope");
			fail();
		} catch (FailedLoginException e) {
			assertNull(session.getAttribute(SUBJECT));
			assertNull(ls.getUser());
		}
	}

	@Test
	public void addressCredentialAndAnonymous() throws Exception {
		LoginFullStatus st = (LoginFullStatus) ls.loginByIpAndGetStatus(true);
		assertTrue(st.isIpLogin());
		assertEquals("127.0.0.1", st.getLoginIp());
		assertEquals("demo", id(st.getUser()));
		assertEquals(8 | 4, ls.loginByCredentialAndGetStatus("ticket-1", false).getType());
		try {
			ls.loginByAnonymousUser();
			fail("anonymous logins are off");
		} catch (FailedLoginException e) {
			assertNull(session.getAttribute(SUBJECT));
		}
	}

	@Test
	public void refusedPermission() throws Exception {
		// The previous policy is restored in finally, together with removing the SecurityManager
		// and resetting security to false, so later tests run as before.
		Policy old = Policy.getPolicy();
		Policy.setPolicy(new Policy() {
			@Override
			public boolean implies(ProtectionDomain domain, Permission p) {
				// Denies RemoteServiceAccessPermission to any domain holding a principal named
				// guest or $anonymous, and grants everything else.
				for (Principal u : domain.getPrincipals()) {
					if (p instanceof RemoteServiceAccessPermission && (u.getName().equals("guest") || u.getName().equals("$anonymous"))) {
						return false;
					}
				}
				return true;
			}
		});
		System.setSecurityManager(new SecurityManager());
		try {
			AasTestSupport.securityOn(true);
			try {
				ls.loginByAnonymousUser();
				fail();
			} catch (AccessControlException e) {
				assertNull(session.getAttribute(SUBJECT));
				assertNull(ls.getUser());
			}
			// Demo passes under the same policy, which shows the guest failure comes from the
			// principal check. That failure is caught by the outer catch, which checks that
			// nothing of the login is left.
			assertEquals("demo", id(ls.loginByNamePassword("demo", "demo")));
			ls.loginByNamePassword("guest", "guest");
			fail();
		} catch (AccessControlException e) {
			assertNull(session.getAttribute(SUBJECT));
			assertNull(ls.getUser());
		} finally {
			System.setSecurityManager(null);
			Policy.setPolicy(old);
			AasTestSupport.securityOn(false);
		}
	}

	@Test
	public void stopLogsOut() throws Exception {
		ls.loginByNamePassword("demo", "demo");
		Subject s = (Subject) session.getAttribute(SUBJECT);
		// With no current session, deactivate still logs out: the principals of the Subject taken
		// earlier are emptied.
		SessionContext.setSession(null);
		EasyServiceManagerImp.invokeLifecycle(ls, "deactivate", null);
		assertTrue(s.getPrincipals().isEmpty());
		assertNull(ls.getUser());
	}
}
