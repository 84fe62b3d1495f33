/*
 * Starts an OSGi framework found through ServiceLoader, registers a recording TransactionManager
 * and starts EasyServiceManagerImp on the system bundle context. Each test packs chosen test
 * component class files into a bundle jar, installs and starts it, and looks services up in the
 * registry. RecordingTm appends every transaction call to txLog, so tests read the order the
 * manager produced. The session for conversation scope is static SessionContext state cleared
 * after each test.
 */
package com.garvanix.osgi.es.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garvanix.common.es.ISession;
import com.garvanix.common.es.SessionContext;
import com.garvanix.osgi.es.test.api.ICounter;
import com.garvanix.osgi.es.test.api.IGreeter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

/**
 * The runtime in an embedded Equinox: test components are installed as bundles.
 */
public class RuntimeTest {
	static final String COMP = "com/garvanix/osgi/es/test/comp/";
	/**
	 * Packages each test bundle imports; the system bundle exports the same list through
	 * system.packages.extra so the bundles resolve.
	 */
	static final String IMPORTS = "com.garvanix.common.annotations.es,com.garvanix.osgi.es.test.api,org.osgi.service.component,javax.ejb";

	Framework fw;
	BundleContext sys;
	EasyServiceManagerImp esm;
	final List<String> txLog = new ArrayList<String>();

	@Before
	public void startFramework() throws Exception {
		Map<String, String> cfg = new HashMap<String, String>();
		cfg.put("org.osgi.framework.storage", new File("target/osgi-runtime-test").getAbsolutePath());
		// onFirstInit wipes the storage folder on first initialisation, so bundles left from a
		// previous run are not reinstalled.
		cfg.put("org.osgi.framework.storage.clean", "onFirstInit");
		cfg.put("org.osgi.framework.system.packages.extra", IMPORTS
				+ ",com.garvanix.common.es,com.garvanix.osgi.es.util,javax.transaction;version=1.1,javax.ejb");
		// Takes the first FrameworkFactory on the class path; next throws NoSuchElementException
		// if there is none.
		fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
		fw.start();
		sys = fw.getBundleContext();
		sys.registerService(TransactionManager.class.getName(), new RecordingTm(), null);
		esm = new EasyServiceManagerImp();
		esm.start(sys);
	}

	@After
	public void stopFramework() throws Exception {
		// The session is static, so it is cleared to keep one test's instance out of the next.
		SessionContext.setSession(null);
		esm.stop(sys);
		fw.stop();
		fw.waitForStop(10000);
	}

	/**
	 * Writes a jar named after name with a version 2 manifest importing IMPORTS, copies each
	 * listed class file from the test class path under COMP, then installs and starts it.
	 * BaseCounter is listed with Counter because the bundle does not import that package.
	 */
	Bundle install(String name, String... classes) throws Exception {
		File jar = new File("target", name + ".jar");
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", name);
		a.putValue("Import-Package", IMPORTS);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		for (String c : classes) {
			out.putNextEntry(new JarEntry(COMP + c + ".class"));
			out.write(EasyServiceManagerImp.read(getClass().getResource("/" + COMP + c + ".class")));
		}
		out.close();
		Bundle b = sys.installBundle(jar.toURI().toString());
		b.start();
		return b;
	}

	<T> T service(Class<T> c, String filter) throws Exception {
		// getServiceReferences returns null when nothing matches, so service returns null then;
		// with several matches the first is used.
		ServiceReference<?>[] refs = sys.getServiceReferences(c.getName(), filter);
		return refs == null ? null : c.cast(sys.getService(refs[0]));
	}

	@Test
	public void componentsWaitForTheirReferencesAndHonourTargets() throws Exception {
		install("counters", "BaseCounter", "Counter", "GreeterFactory");
		assertNull("mandatory references missing", service(ICounter.class, null));
		Bundle greeters = install("greeters", "EnGreeter", "FrGreeter");
		ICounter c = service(ICounter.class, null);
		assertNotNull(c);
		// activate called, inherited field with (lang=fr), static field with (lang=en), 0..n bind method
		assertEquals("true,bonjour a,hello b,2", c.describe());
		assertEquals("hello x", service(IGreeter.class, "(lang=en)").greet("x"));

		ServiceRegistration<?> de = sys.registerService(IGreeter.class.getName(), new IGreeter() {
			public String greet(String who) {
				return "hallo " + who;
			}
		}, new Hashtable<String, Object>());
		assertEquals("true,bonjour a,hello b,3", c.describe());
		de.unregister();
		assertEquals("true,bonjour a,hello b,2", c.describe());

		greeters.stop();
		assertNull("a static mandatory reference went away", service(ICounter.class, null));
	}

	@Test
	public void aTrackerOfActiveBundlesHasThemBeforeTheirComponentsStart() throws Exception {
		final List<String> seen = new ArrayList<String>();
		new BundleTracker(sys, Bundle.ACTIVE, new BundleTrackerCustomizer() {
			public Object addingBundle(Bundle b) {
				seen.add(b.getSymbolicName() + (sys.getServiceReference(IGreeter.class.getName()) == null ? " before" : " after"));
				return b;
			}

			public void modifiedBundle(Bundle b, Object o) {
				seen.add("modified");
			}

			public void removedBundle(Bundle b, Object o) {
			}
		}).open();
		// Drops what open reported for bundles that were already active.
		seen.clear();
		install("greeters", "EnGreeter", "FrGreeter");
		assertNotNull(service(IGreeter.class, "(lang=en)"));
		assertEquals("[greeters before]", seen.toString());
	}

	@Test
	public void factoryInstancesComeAndGo() throws Exception {
		install("counters", "BaseCounter", "Counter", "GreeterFactory");
		ComponentFactory cf = service(ComponentFactory.class,
				"(component.factory=" + IGreeter.class.getName() + "_ES_Factory)");
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("word", "hi");
		ComponentInstance ci = cf.newInstance(props);
		assertEquals("hi x", ((IGreeter) ci.getInstance()).greet("x"));
		assertEquals("hi y", service(IGreeter.class, "(word=hi)").greet("y"));
		ci.dispose();
		assertNull(service(IGreeter.class, "(word=hi)"));
	}

	@Test
	public void cmtAndConversationScope() throws Exception {
		Bundle greeters = install("greeters", "EnGreeter", "FrGreeter");
		install("counters", "BaseCounter", "Counter", "GreeterFactory");
		ICounter c = service(ICounter.class, null);
		SessionContext.setSession(new MapSession());
		assertEquals(1, c.next());
		assertEquals(2, c.next());
		assertEquals("[begin, commit, begin, commit]", txLog.toString());
		try {
			c.fail();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		assertEquals("rollback", txLog.get(txLog.size() - 1));
		txLog.clear();
		c.describe();
		assertEquals("TxIgnore methods run without a transaction", 0, txLog.size());

		ISession first = SessionContext.getSession();
		SessionContext.setSession(new MapSession());
		assertEquals("a new session gets its own instance", 1, c.next());
		SessionContext.setSession(first);
		assertEquals(3, c.next());
		esm.clearServiceComponentInstanceInSession(ICounter.class.getName());
		assertEquals(1, c.next());
		// Restarting greeters drops and restores Counter's static references, so the service is
		// looked up again.
		greeters.stop();
		greeters.start();
		c = service(ICounter.class, null);
		assertEquals("the component was made anew, so is the session's instance", 1, c.next());

		TransactionManager tm = service(TransactionManager.class, null);
		// With the caller's transaction active, next joins it and logs nothing, while nextInOwnTx
		// suspends it, runs in a new one and resumes it.
		tm.begin();
		txLog.clear();
		c.next();
		c.nextInOwnTx();
		assertEquals("joins the caller's transaction, REQUIRES_NEW suspends it", "[suspend, begin, commit, resume]", txLog.toString());
	}

	/**
	 * Minimal ISession over a HashMap; the id uses the identity hash so each session object gets
	 * its own id in practice.
	 */
	static class MapSession implements ISession {
		final Map<String, Object> attrs = new HashMap<String, Object>();

		public Object getAttribute(String name) {
			return attrs.get(name);
		}

		public void setAttribute(String name, Object value) {
			attrs.put(name, value);
		}

		public void removeAttribute(String name) {
			attrs.remove(name);
		}

		public String getId() {
			return "s" + System.identityHashCode(this);
		}
	}

	/**
	 * Inner class so it can append to the test's txLog; it tracks only a status value,
	 * getTransaction returns null and suspend returns a proxy whose methods return null, since
	 * only the order of calls is checked.
	 */
	class RecordingTm implements TransactionManager {
		int status = Status.STATUS_NO_TRANSACTION;

		public void begin() {
			txLog.add("begin");
			status = Status.STATUS_ACTIVE;
		}

		public void commit() {
			txLog.add("commit");
			status = Status.STATUS_NO_TRANSACTION;
		}

		public void rollback() {
			txLog.add("rollback");
			status = Status.STATUS_NO_TRANSACTION;
		}

		public int getStatus() {
			return status;
		}

		public Transaction getTransaction() {
			return null;
		}

		public void resume(Transaction t) {
			txLog.add("resume");
			status = Status.STATUS_ACTIVE;
		}

		public void setRollbackOnly() {
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public void setTransactionTimeout(int seconds) {
		}

		public Transaction suspend() {
			txLog.add("suspend");
			status = Status.STATUS_NO_TRANSACTION;
			return (Transaction) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { Transaction.class }, new java.lang.reflect.InvocationHandler() {
						public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
							return null;
						}
					});
		}
	}
}
