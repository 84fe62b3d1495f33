/*
 * Tracks bundles that reach ACTIVE and import the EasyService annotations package. For each one it
 * scans the class files for the annotation descriptor, builds a ComponentConfig for each concrete
 * annotated class and opens an ESComponentManager for it. Stopping the bundle closes those
 * managers and drops its configs. dsMap and managers are keyed by bundle and shared by the tracker
 * callbacks, DynamicServiceActivator and session clearing. A weaving hook appends an injectCreated
 * call to the constructors of bean-factory classes. Service lookups take the best-ranked
 * reference, after #{name} substitution in the filter. The static single holds the running
 * instance from start to stop.
 */
package com.garvanix.osgi.es.util;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.ComponentConfig;
import com.garvanix.common.es.ESRefInfo;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.log.MLog;
import com.garvanix.common.remote.IAdminService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ClassMemberValue;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The EasyService runtime: turns the {@link com.garvanix.common.annotations.es.EasyService} classes of the started
 * bundles into components and wires their {@link com.garvanix.common.annotations.es.ESRef}s.
 */
public class EasyServiceManagerImp implements IEasyServiceManager, BundleActivator {
	/**
	 * Set by start and cleared by stop; injectCreated reads it, so woven constructors do nothing
	 * outside that window.
	 */
	protected static EasyServiceManagerImp single;
	/**
	 * Group 1 is the text between "#{" and the next "}"; in "(host=#{h})" it is "h".
	 */
	private static final Pattern VAR = Pattern.compile("#\\{([^}]+)\\}");
	/**
	 * The class-file descriptor of the annotation type, which appears in the constant pool of any
	 * class using it; it serves as a byte prefilter before a class is loaded.
	 */
	private static final byte[] MARKER = "Lcom/garvanix/common/annotations/es/EasyService;".getBytes();
	/**
	 * Matched as a substring of a bundle's Import-Package header in isComponentBundle.
	 */
	private static final String ANNOTATIONS_PACKAGE = EasyService.class.getPackage().getName();
	/**
	 * Loaded once by installationVars under the class lock and never reloaded.
	 */
	private static Properties vars;

	protected BundleContext context;
	protected org.osgi.util.tracker.BundleTracker<Object> bundleTracker;
	/**
	 * Holds the weaving hook and the manager service registrations, which stop unregisters.
	 */
	protected final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();
	/**
	 * Per bundle, implementation class name to config, in scan order; filled by startBundle and
	 * DynamicServiceActivator and removed by stopBundle.
	 */
	protected final Map<Bundle, Map<String, ComponentConfig>> dsMap = new ConcurrentHashMap<Bundle, Map<String, ComponentConfig>>();
	/**
	 * Per bundle, the managers opened for it; stopBundle removes and closes the list.
	 */
	protected final Map<Bundle, List<ESComponentManager>> managers = new ConcurrentHashMap<Bundle, List<ESComponentManager>>();
	/**
	 * Keys of the form declaringClass + "." + reference name whose front class has been handled.
	 */
	protected final Set<String> generatedFronts = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Kept so stop can deregister the same thread object.
	 */
	protected Thread shutdownHook;

	public static EasyServiceManagerImp getSingle() {
		return single;
	}

	/**
	 * Starts the runtime in the framework: the @EasyService classes of every started bundle become components.
	 */
	public void start(BundleContext ctx) throws Exception {
		// context and single are set before the tracker opens, because its callbacks, lookups and
		// injectCreated read them.
		context = ctx;
		single = this;
		// The hook is registered before the tracker opens, so the classes that scan loads are
		// already woven.
		registrations.add(ctx.registerService(WeavingHook.class.getName(), new BeanFactoryWeaver(), null));
		registrations.add(ctx.registerService(IEasyServiceManager.class.getName(), this, null));
		// Only ACTIVE is tracked: addingBundle runs for each bundle that is active at open() or
		// becomes active later, and removedBundle runs when a bundle leaves that state.
		bundleTracker = new org.osgi.util.tracker.BundleTracker<Object>(ctx, Bundle.ACTIVE,
				new org.osgi.util.tracker.BundleTrackerCustomizer<Object>() {
					public Object addingBundle(Bundle bundle, BundleEvent event) {
						startBundle(bundle);
						return bundle;
					}

					public void modifiedBundle(Bundle bundle, BundleEvent event, Object object) {
					}

					public void removedBundle(Bundle bundle, BundleEvent event, Object object) {
						stopBundle(bundle);
					}
				});
		// open() replays the bundles that are already active, so their components start here.
		bundleTracker.open();
		shutdownHook = new Thread("es-shutdown-hook") {
			public void run() {
				stopFrameworkOnExit();
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		MLog.getLog().info("EasyService runtime started");
	}

	/**
	 * When the JVM is told to end (kill, Ctrl-C), the server is shut down through its admin service and the
	 * framework is given time to stop its bundles.
	 */
	protected void stopFrameworkOnExit() {
		// The system bundle, which stands for the framework itself.
		Bundle fw = context.getBundle(Constants.SYSTEM_BUNDLE_ID);
		// A null bundle and this class as caller make the lookup use this bundle's context.
		IAdminService admin = (IAdminService) getService(getClass(), null, IAdminService.class.getName(), null);
		try {
			// Shutdown through the admin service is preferred; without one, the system bundle is
			// stopped directly.
			if (admin != null) {
				admin.shutdown();
			} else {
				fw.stop();
			}
			// Waits up to 15000 ms so the JVM does not exit before the bundles have stopped.
			if (fw instanceof org.osgi.framework.launch.Framework) {
				((org.osgi.framework.launch.Framework) fw).waitForStop(15000);
			}
		} catch (Exception e) {
			MLog.getLog().error("shutdown failed", e);
		}
	}

	public void stop(BundleContext ctx) throws Exception {
		try {
			// removeShutdownHook throws IllegalStateException once JVM shutdown has begun.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			// the JVM is already ending
		}
		// Closing the tracker calls removedBundle for every tracked bundle, so all managers close
		// before the services are unregistered.
		bundleTracker.close();
		for (ServiceRegistration<?> r : registrations) {
			try {
				r.unregister();
			} catch (IllegalStateException e) {
				// gone already
			}
		}
		registrations.clear();
		single = null;
		MLog.getLog().info("EasyService runtime stopped");
	}

	/**
	 * A bundle can hold components when it sees the EasyService annotations.
	 */
	protected boolean isComponentBundle(Bundle b) {
		// The system bundle and fragments never hold components.
		if (b.getBundleId() == Constants.SYSTEM_BUNDLE_ID || b.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
			return false;
		}
		String imports = b.getHeaders().get(Constants.IMPORT_PACKAGE);
		// The runtime's own bundle always qualifies; otherwise a plain substring test, so any
		// imported package whose name contains the annotations package also matches.
		return b == context.getBundle() || (imports != null && imports.contains(ANNOTATIONS_PACKAGE));
	}

	protected void startBundle(Bundle b) {
		if (!isComponentBundle(b)) {
			return;
		}
		// The configs are stored before the components start, so getDSMapFromCache sees them
		// during startup.
		Map<String, ComponentConfig> configs = scan(b);
		dsMap.put(b, configs);
		startComponents(new ArrayList<ComponentConfig>(configs.values()), b);
	}

	protected void startComponents(List<ComponentConfig> configs, Bundle b) {
		List<ESComponentManager> ms = managers.get(b);
		// The list is created lazily and synchronized, because DynamicServiceActivator can add to
		// it from other threads.
		if (ms == null) {
			ms = Collections.synchronizedList(new ArrayList<ESComponentManager>());
			managers.put(b, ms);
		}
		for (ComponentConfig cc : configs) {
			try {
				Class<?> cls = b.loadClass(cc.getImplementation());
				// Bean-factory classes get no manager; their instances are created elsewhere and
				// filled by the woven injectCreated.
				if (ComponentConfig.isBeanFactoryCreated(cls)) {
					continue;
				}
				ESComponentManager m = new ESComponentManager(this, b, cls, cc);
				// The manager is added before open(), so one whose open() throws is still in the
				// list and is closed by stopBundle.
				ms.add(m);
				m.open();
			} catch (Throwable e) {
				MLog.getLog().error("can't start EasyService component " + cc.getName(), e);
			}
		}
	}

	protected void stopBundle(Bundle b) {
		// The list is removed first so it is no longer reachable from managers; the loop runs over
		// a copy so concurrent changes to the synchronized list do not disturb it.
		List<ESComponentManager> ms = managers.remove(b);
		if (ms != null) {
			for (ESComponentManager m : new ArrayList<ESComponentManager>(ms)) {
				m.close();
			}
		}
		dsMap.remove(b);
	}

	/**
	 * Finds the @EasyService classes of a bundle (class files naming the annotation, then checked when loaded).
	 */
	protected Map<String, ComponentConfig> scan(Bundle b) {
		Map<String, ComponentConfig> rt = new LinkedHashMap<String, ComponentConfig>();
		// This is a recursive search that includes attached fragments; it returns null when
		// nothing matches, hence the null check.
		Enumeration<URL> es = b.findEntries("/", "*.class", true);
		while (es != null && es.hasMoreElements()) {
			URL u = es.nextElement();
			try {
				// A byte search avoids loading every class of the bundle.
				if (!contains(read(u), MARKER)) {
					continue;
				}
				String path = u.getPath();
				// "/com/x/Foo.class" becomes "com.x.Foo"; nested classes keep their "$", as in
				// "com.x.A$B".
				String cn = path.substring(path.startsWith("/") ? 1 : 0, path.length() - ".class".length()).replace('/', '.');
				Class<?> cls = b.loadClass(cn);
				// The marker also appears in classes that only refer to the annotation, so the
				// loaded class must carry it and be concrete.
				if (cls.isAnnotationPresent(EasyService.class) && !cls.isInterface()
						&& !Modifier.isAbstract(cls.getModifiers())) {
					rt.put(cls.getName(), ComponentConfig.forClass(cls));
				}
			} catch (Throwable e) {
				MLog.getLog().warn("skipped " + u + ": " + e);
			}
		}
		return rt;
	}

	/**
	 * Reads the whole entry into memory and closes the stream even on failure.
	 */
	static byte[] read(URL u) throws java.io.IOException {
		InputStream in = u.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int c;
			while ((c = in.read(buf)) > 0) {
				out.write(buf, 0, c);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * A naive search: every start offset is tried against every byte of part. For data "xabc" and
	 * part "bc", offsets 0 and 1 fail and offset 2 matches. If part is longer than data, the loop
	 * never runs and the result is false.
	 */
	static boolean contains(byte[] data, byte[] part) {
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Finds a service with the context of the given bundle, else of the caller's bundle, else the runtime's.
	 */
	public Object getService(Class caller, Bundle bundle, String interfaceName, String filter) {
		// getBundleContext gives null for a bundle that is not starting, active or stopping, so
		// the code falls through to the next choice.
		BundleContext bc = bundle != null ? bundle.getBundleContext() : null;
		if (bc == null && caller != null) {
			// FrameworkUtil.getBundle gives null for a class that no bundle loaded.
			Bundle cb = FrameworkUtil.getBundle(caller);
			bc = cb == null ? null : cb.getBundleContext();
		}
		if (bc == null) {
			bc = context;
		}
		return bc == null ? null : lookup(bc, interfaceName, filter, false);
	}

	static Object lookup(BundleContext bc, String interfaceName, String filter, boolean all) {
		try {
			// An empty filter counts as none; #{name} variables are replaced before the filter is
			// parsed.
			String f = filter == null || filter.length() == 0 ? null : substituteVariables(filter);
			// all=true asks for references regardless of class-space compatibility with bc's
			// bundle.
			ServiceReference<?>[] refs = all ? bc.getAllServiceReferences(interfaceName, f) : bc.getServiceReferences(interfaceName, f);
			if (refs == null || refs.length == 0) {
				return null;
			}
			ServiceReference<?> best = refs[0];
			for (ServiceReference<?> r : refs) {
				// ServiceReference.compareTo ranks by service ranking, then by lower service id.
				// Ranking 0 with id 5 loses to ranking 10 with id 9; at equal ranking, id 5 beats
				// id 9.
				if (r.compareTo(best) > 0) {
					best = r;
				}
			}
			// getService gives null if the service was unregistered after the references were
			// fetched.
			return bc.getService(best);
		} catch (InvalidSyntaxException e) {
			// A malformed filter surfaces as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Looks a service up in the whole registry.
	 */
	public Object getServiceFromExternal(Class caller, String interfaceName, String filter) {
		// Once started, the lookup searches the whole registry through the runtime's context;
		// before start it falls back to getService.
		return context == null ? getService(caller, null, interfaceName, filter) : lookup(context, interfaceName, filter, true);
	}

	public Map<String, ComponentConfig> getDSMapFromCache(Bundle bundle) {
		Map<String, ComponentConfig> m = dsMap.get(bundle);
		// Never null: an unknown bundle gives an empty map, and a known one gives the stored map
		// itself.
		return m == null ? Collections.<String, ComponentConfig>emptyMap() : m;
	}

	public ClassLoader getBunldeClassLoader(Bundle bundle) {
		// adapt gives null for a bundle with no current wiring, such as an unresolved one.
		BundleWiring w = bundle.adapt(BundleWiring.class);
		return w == null ? null : w.getClassLoader();
	}

	public boolean isRefFrontClassNeedCreated(ESRefInfo ref) {
		// Local references never need a front class; any other reference needs one until its key
		// is recorded by removeRefFrontClass.
		return !ref.isLocal() && !generatedFronts.contains(ref.getDeclaringClass() + "." + ref.getName());
	}

	public String removeRefFrontClass(ESRefInfo ref) {
		generatedFronts.add(ref.getDeclaringClass() + "." + ref.getName());
		return ref.getRefInterface();
	}

	public void clearServiceComponentInstanceInSession(String interfaceName) {
		// Searches the managers of every bundle and clears the session instance of each component
		// that exports the interface.
		for (List<ESComponentManager> ms : managers.values()) {
			for (ESComponentManager m : new ArrayList<ESComponentManager>(ms)) {
				if (m.getConfig().getService().getInterfaces().contains(interfaceName)) {
					m.clearSessionInstance();
				}
			}
		}
	}

	/**
	 * Called at the end of the constructors of classes annotated @EasyService(beanFactory=…) (woven in by the
	 * runtime): their references are filled from the registry, since someone else creates them.
	 */
	public static void injectCreated(Object o) {
		// Read once into a local, since stop can clear single at any time.
		EasyServiceManagerImp esm = single;
		if (esm == null) {
			return;
		}
		// The config is rebuilt from the class on every construction.
		ComponentConfig cc = ComponentConfig.forClass(o.getClass());
		for (ESRefInfo ref : cc.getRefMap().values()) {
			try {
				Object svc = esm.resolveReference(o.getClass(), ref);
				if (svc != null) {
					bind(o, ref, svc);
				} else if (ref.isMandatory()) {
					MLog.getLog().warn("no " + ref.getRefInterface() + " for " + o.getClass().getName() + "." + ref.getName());
				}
			} catch (Exception e) {
				MLog.getLog().error("can't inject " + ref.getName() + " of " + o.getClass().getName(), e);
			}
		}
	}

	/**
	 * Weaves a call to {@link EasyServiceManagerImp#injectCreated(Object)} into the constructors of the classes
	 * annotated @EasyService(beanFactory=…).
	 */
	class BeanFactoryWeaver implements WeavingHook {
		public void weave(WovenClass wc) {
			byte[] bytes = wc.getBytes();
			// A cheap prefilter: both the annotation descriptor and the word "beanFactory" must
			// occur in the bytes; the annotation parse below settles the actual value.
			if (!contains(bytes, MARKER) || !contains(bytes, "beanFactory".getBytes())) {
				return;
			}
			try {
				// The class pool resolves against the woven bundle's class loader.
				ClassPool cp = ESClassFileTransformer.createClassPool(wc.getBundleWiring().getClassLoader());
				CtClass ct = cp.makeClass(new ByteArrayInputStream(bytes));
				AnnotationsAttribute aa = (AnnotationsAttribute) ct.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
				Annotation a = aa == null ? null : aa.getAnnotation(EasyService.class.getName());
				ClassMemberValue bf = a == null ? null : (ClassMemberValue) a.getMemberValue("beanFactory");
				// The NULL class is the value meaning "no bean factory", and such a class is left
				// unwoven.
				if (bf == null || bf.getValue().equals(com.garvanix.common.annotations.es.NULL.class.getName())) {
					return;
				}
				for (CtConstructor c : ct.getDeclaredConstructors()) {
					// insertAfter adds the code at each normal return of the constructor; $0 is
					// the object under construction.
					c.insertAfter(EasyServiceManagerImp.class.getName() + ".injectCreated($0);");
				}
				wc.setBytes(ct.toBytecode());
				// The dynamic import lets the woven class resolve EasyServiceManagerImp even
				// though its bundle does not import this package.
				wc.getDynamicImports().add(EasyServiceManagerImp.class.getPackage().getName());
				// detach removes the class from the pool's cache once its bytes are taken.
				ct.detach();
			} catch (Exception e) {
				// On failure the original bytes stay, and the class loads without injection.
				MLog.getLog().error("can't weave " + wc.getClassName(), e);
			}
		}
	}

	/**
	 * @return the service a reference resolves to now, or null
	 */
	protected Object resolveReference(Class caller, ESRefInfo ref) {
		// The reference's target serves as the filter, and the caller class picks the bundle
		// context.
		return getService(caller, null, ref.getRefInterface(), ref.getTarget());
	}

	/**
	 * Fills the reference fields of an instance (or calls their bind methods) with the services available now.
	 */
	public void injectReferences(Object instance, ComponentConfig cc) throws Exception {
		for (ESRefInfo ref : cc.getRefMap().values()) {
			Object svc = resolveReference(instance.getClass(), ref);
			// A reference with no service is left untouched; no mandatory check is made here.
			if (svc != null) {
				bind(instance, ref, svc);
			}
		}
	}

	/**
	 * Hands one service to a reference: calls its bind method, or sets its field.
	 * @param instance the component; null for a static field
	 */
	public static void bind(Object instance, ESRefInfo ref, Object svc) throws Exception {
		// A bind method takes precedence over the field.
		if (ref.getBind() != null) {
			callOne(instance, ref.getBind(), svc);
		} else if (ref.getFieldName() != null) {
			setField(instance, ref, svc);
		}
	}

	/**
	 * Takes one service away from a reference: calls its unbind method, or clears its field.
	 */
	public static void unbind(Object instance, ESRefInfo ref, Object svc) throws Exception {
		if (ref.getUnbind() != null) {
			callOne(instance, ref.getUnbind(), svc);
		} else if (ref.getBind() == null && ref.getFieldName() != null) {
			setField(instance, ref, null);
		}
	}

	static void setField(Object instance, ESRefInfo ref, Object svc) throws Exception {
		// A null instance means a static field, so the declaring class is loaded by name;
		// otherwise the walk starts at the runtime class, because the field may be private to a
		// superclass.
		Class c = instance == null ? Class.forName(ref.getDeclaringClass()) : instance.getClass();
		while (c != null && !c.getName().equals(ref.getDeclaringClass())) {
			c = c.getSuperclass();
		}
		// If the declaring class is not in the hierarchy, nothing is set.
		if (c == null) {
			return;
		}
		Field f = c.getDeclaredField(ref.getFieldName());
		f.setAccessible(true);
		// A static field ignores the instance and is set with a null target.
		f.set(Modifier.isStatic(f.getModifiers()) ? null : instance, svc);
	}

	static void callOne(Object instance, String name, Object arg) throws Exception {
		if (!invokeOne(instance, name, null, arg)) {
			// Called for bind and unbind methods, which must exist.
			throw new NoSuchMethodException(name + " in " + instance.getClass().getName());
		}
	}

	/**
	 * Calls the first method name of the class (or a superclass) with one parameter: of the class named paramType, or,
	 * with a null paramType, one that takes arg.
	 * @return false when there is no such method
	 */
	static boolean invokeOne(Object instance, String name, String paramType, Object arg) throws Exception {
		// Subclasses are searched before superclasses, so an override wins. Within one class, the
		// match depends on getDeclaredMethods order, which the JVM does not specify.
		for (Class c = instance.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] pts = m.getParameterTypes();
				// Without paramType, a null arg matches any one-argument method of that name, and
				// otherwise the parameter must accept arg. With paramType, the parameter's type
				// name must equal it exactly, and arg may be null.
				if (m.getName().equals(name) && pts.length == 1 && (paramType == null
						? arg == null || pts[0].isInstance(arg) : pts[0].getName().equals(paramType))) {
					m.setAccessible(true);
					try {
						m.invoke(instance, arg);
					} catch (InvocationTargetException e) {
						// Callers see the method's own exception instead of the reflection
						// wrapper.
						throw unwrap(e);
					}
					return true;
				}
			}
		}
		return false;
	}

	static Exception unwrap(InvocationTargetException e) {
		Throwable t = e.getTargetException();
		// Errors are thrown here; any other cause is returned for the caller to throw.
		if (t instanceof Error) {
			throw (Error) t;
		}
		return (Exception) t;
	}

	/**
	 * Calls a lifecycle method (activate/deactivate) taking a ComponentContext, if the class has one.
	 */
	public static void invokeLifecycle(Object instance, String name, Object context) throws Exception {
		// A missing lifecycle method makes invokeOne return false, which is ignored, so these
		// methods are optional.
		invokeOne(instance, name, "org.osgi.service.component.ComponentContext", context);
	}

	/**
	 * Replaces each <code>#{name}</code> with the system property, else the entry of the installation's
	 * var.properties; unknown names are left as they are.
	 */
	public static String substituteVariables(String s) {
		// Strings without "#{" are returned as they are, skipping the regex.
		if (s == null || s.indexOf("#{") < 0) {
			return s;
		}
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// A system property wins over var.properties.
			String v = System.getProperty(m.group(1));
			if (v == null) {
				v = installationVars().getProperty(m.group(1));
			}
			// quoteReplacement keeps "$" and "\" in values literal. With a=1 as a system property
			// and b unknown, "#{a}-#{b}" gives "1-#{b}".
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static synchronized Properties installationVars() {
		if (vars == null) {
			vars = new Properties();
			String p = System.getProperty("GARVANIX_ES_CFG_VAR_PATH");
			String cfg = System.getProperty("GARVANIX_ES_CFG_PATH");
			// GARVANIX_ES_CFG_VAR_PATH names the file directly; otherwise var.properties is looked
			// for beside the file named by GARVANIX_ES_CFG_PATH; with neither, there are no
			// variables.
			File f = p != null ? new File(p) : cfg != null ? new File(new File(cfg).getAbsoluteFile().getParentFile(), "var.properties") : null;
			if (f != null && f.isFile()) {
				try {
					Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
					try {
						vars.load(r);
					} finally {
						r.close();
					}
				} catch (Exception e) {
					// no variables
				}
			}
		}
		return vars;
	}

	/**
	 * Starts components described at run time.
	 */
	public class DynamicServiceActivator {
		public void activate(List<ComponentConfig> configs, Bundle bundle) {
			// The configs merge into the bundle's map, keyed by implementation name, so an equal
			// name replaces the stored config.
			Map<String, ComponentConfig> m = dsMap.get(bundle);
			if (m == null) {
				m = new LinkedHashMap<String, ComponentConfig>();
				dsMap.put(bundle, m);
			}
			for (ComponentConfig cc : configs) {
				m.put(cc.getImplementation(), cc);
			}
			// The managers join the bundle's list, so stopBundle closes them along with the
			// scanned ones.
			startComponents(configs, bundle);
		}
	}

	public DynamicServiceActivator getDynamicServiceActivator() {
		// Each call returns a new activator, but all of them share this runtime's maps.
		return new DynamicServiceActivator();
	}
}
