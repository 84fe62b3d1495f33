/*
 * Calls the running program's login, captcha and JMX services through EasyServiceClient lookups on
 * comtest.port. The login test edits the program's users file to switch anonymous logins off and
 * back on around one call. Its expectations depend on the users demo and anonymous being set up in
 * that file.
 */
package com.garvanix.easyservice.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.management.IJMXQueryService;
import com.garvanix.common.management.MBName;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.comtest.IDatatypeEchoService;
import com.garvanix.common.remote.ws.EasyServiceClient;
import com.garvanix.common.security.auth.IEasyCaptchaService;
import com.garvanix.common.security.auth.ILoginService;
import com.garvanix.common.security.auth.LoginFullStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;

import org.junit.Test;

/**
 * Logins (security is on in the started program), captcha and JMX over xhttp, run by {@link RunningProgramIT}.
 */
public class LoginCaptchaJmxChecks {
	static final int PORT = Integer.getInteger("comtest.port");
	/**
	 * The users file of the program copy that RunningProgramIT starts.
	 */
	static final File USERS = new File("target/it-easyservice/conf/users.properties");

	static Object lookup(Class<?> iface) throws Exception {
		return EasyServiceClient.lookup("127.0.0.1", PORT, iface);
	}

	/**
	 * Rewrites every anonymous line in place; for example, with on false, anonymous=true becomes
	 * anonymous=false.
	 */
	static void anonymousLogins(boolean on) throws Exception {
		String users = new String(Files.readAllBytes(USERS.toPath()), "UTF-8");
		Files.write(USERS.toPath(), users.replaceAll("anonymous=\\w+", "anonymous=" + on).getBytes("UTF-8"));
	}

	@Test
	public void login() throws Exception {
		IDatatypeEchoService echo = (IDatatypeEchoService) lookup(IDatatypeEchoService.class);
		ILoginService login = (ILoginService) lookup(ILoginService.class);
		// With anonymous logins off, a fresh session can't get a Subject, so the echo call is
		// expected to be refused.
		anonymousLogins(false);
		try {
			// Dropping the thread's sessions makes the next call open a new one instead of reusing
			// a session that is already logged in.
			EasyServiceClient.clearCurrentThreadSessions();
			echo.minus(3, 40);
			fail("a session without a Subject");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("no permission to access minus"));
		} finally {
			// Restored in finally so the later tests of the suite keep anonymous access even when
			// this check fails.
			anonymousLogins(true);
		}
		EasyServiceClient.clearCurrentThreadSessions();
		// A fresh session is expected to report type 1; after the name and password login it
		// reports 4.
		assertEquals(1, login.getLoginFullStatus().getType());
		try {
			login.loginByNamePassword("demo", "wrong");
			fail();
		} catch (FailedLoginException e) {
			// refused
		}
		// The login returns the user map, whose id is the name.
		assertEquals("demo", ((Map<?, ?>) login.loginByNamePassword("demo", "demo")).get("id"));
		LoginFullStatus st = login.getLoginFullStatus();
		assertEquals(4, st.getType());
		assertEquals("demo", ((Map<?, ?>) st.getUser()).get("id"));
		assertEquals(-37, echo.minus(3, 40));
		// Logging out keeps the later calls on this thread from running as demo.
		login.logout();
	}

	@Test
	public void captcha() throws Exception {
		IEasyCaptchaService cs = (IEasyCaptchaService) lookup(IEasyCaptchaService.class);
		byte[] png = cs.getImage();
		// Bytes 1 to 3 of any PNG file spell PNG in its standard signature.
		assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
		assertFalse(cs.validate("wrong"));
	}

	@Test
	public void jmxOverXhttp() throws Exception {
		// An explicit ServiceURL with the xhttp scheme, the hessian binding and the service path
		// instead of the default lookup.
		IJMXQueryService q = (IJMXQueryService) EasyServiceClient.lookup(new ServiceURL("ws", "hessian", "xhttp://127.0.0.1:"
				+ PORT + ServiceURL.SERVICE_PATH + IJMXQueryService.class.getName()), IJMXQueryService.class, null);
		Map<String, List<MBName>> all = q.queryAllMBean();
		assertTrue(all.get("java.lang").toString().contains("java.lang:type=Runtime"));
		// The remote VmName should equal this JVM's, since the program is started with this test's
		// java.home.
		assertEquals(System.getProperty("java.vm.name"), q.getAttributes("java.lang:type=Runtime", new String[] { "VmName" }).get(0));
		Map<?, ?> counts = (Map<?, ?>) q.getAttributes("com.garvanix.common.remote.jmx:type=RemoteCallMBean",
				new String[] { "MethodCalledTimes" }).get(0);
		// Expects calls to minus made earlier in the run to have been counted by the remote call
		// MBean.
		assertTrue((Long) counts.get(IDatatypeEchoService.class.getName() + ".minus") > 0);
	}
}
