/*
 * Checks the java: URL context factory and the jndi: URL handler on Tomcat's naming classes. The
 * first test binds a value into the factory's initial context. It then binds a named context to
 * the current thread and expects the factory to switch to a SelectorContext until the thread is
 * unbound. The second test puts a file in a temporary folder, binds a ProxyDirContext over that
 * folder to the thread, and reads the file through a jndi: URL. Each test undoes its bindings in a
 * finally block, so later tests find no thread-bound context.
 */
package com.garvanix.apache.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvanix.apache.naming.java.javaURLContextFactory;
import com.garvanix.apache.naming.resources.jndi.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.Context;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.apache.naming.SelectorContext;
import org.apache.naming.resources.DirContextURLStreamHandler;
import org.apache.naming.resources.FileDirContext;
import org.apache.naming.resources.ProxyDirContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The java: initial context and the jndi: URL handler on Tomcat's naming.
 */
public class NamingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initialContextAndThreadBoundContext() throws Exception {
		javaURLContextFactory f = new javaURLContextFactory();
		Context ctx = f.getInitialContext(new Hashtable<String, Object>());
		assertTrue(ctx instanceof NamingContext);
		ctx.rebind("answer", 42);
		// A second getInitialContext call sees the value, so while no thread is bound the factory
		// returns one shared context.
		assertEquals(42, f.getInitialContext(new Hashtable<String, Object>()).lookup("answer"));

		NamingContext bound = new NamingContext(new Hashtable<String, Object>(), "app");
		bound.bind("name", "thread");
		ContextBindings.bindContext("app", bound);
		ContextBindings.bindThread("app");
		try {
			// While the thread is bound to "app", lookups go through the selector, and "java:name"
			// resolves in the NamingContext bound under "app".
			assertTrue(f.getInitialContext(new Hashtable<String, Object>()) instanceof SelectorContext);
			Context java = (Context) f.getObjectInstance(null, null, null, new Hashtable<String, Object>());
			assertEquals("thread", java.lookup("java:name"));
		} finally {
			ContextBindings.unbindThread("app");
			ContextBindings.unbindContext("app");
		}
		// After unbinding, the factory hands back the same context instance as the first call.
		assertSame(ctx, f.getInitialContext(new Hashtable<String, Object>()));
	}

	@Test
	public void jndiUrlReadsTheBoundDirContext() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "doc.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		FileDirContext files = new FileDirContext();
		files.setDocBase(tmp.getRoot().getAbsolutePath());
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(ProxyDirContext.HOST, "localhost");
		env.put(ProxyDirContext.CONTEXT, "");
		DirContextURLStreamHandler.bind(new ProxyDirContext(env, files));
		try {
			// The path is the HOST from the env, then the empty CONTEXT, then the file name;
			// reading 5 bytes must give "hello".
			InputStream in = new URL(null, "jndi:/localhost/doc.txt", new Handler()).openStream();
			byte[] b = new byte[5];
			assertEquals(5, in.read(b));
			in.close();
			assertEquals("hello", new String(b, "UTF-8"));
		} finally {
			DirContextURLStreamHandler.unbind();
		}
	}
}
