/*
 * Service events flow from one ServiceTracker per reference into the available map, then through
 * serviceAdded or serviceRemoved into checkState, which weighs satisfied() against active and
 * calls activate or deactivate. activate takes one of three shapes: a ComponentFactory that makes
 * instances on demand, one proxy registration with instances made per session, or a single
 * instance made at once. Each instance lives in a Holder in holders. open must come first; after
 * close, callbacks are ignored.
 */
package com.garvanix.osgi.es.util;

import com.garvanix.common.annotations.es.ScopeType;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.common.es.ComponentConfig;
import com.garvanix.common.es.ESRefInfo;
import com.garvanix.common.es.ISession;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.log.MLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Runs one {@link com.garvanix.common.annotations.es.EasyService} class of a bundle: tracks its references, creates
 * the component when the mandatory ones are satisfied, fills its reference fields (or calls its bind methods), calls
 * activate/deactivate and publishes it (as a ComponentFactory for factory components); CMT components are published
 * behind a proxy that runs each call in a JTA transaction, CONVERSATION components behind a proxy that keeps one
 * instance per session.
 */
public class ESComponentManager {
	/**
	 * Shared by every manager, so each component.id handed out differs.
	 */
	private static final AtomicLong ids = new AtomicLong();
	/**
	 * The session key is this prefix plus the component name, e.g. es.conversation.Foo.
	 */
	private static final String CONVERSATION_KEY = "es.conversation.";

	final EasyServiceManagerImp esm;
	final Bundle bundle;
	final BundleContext bctx;
	final Class<?> cls;
	final ComponentConfig cc;
	/**
	 * One tracker per reference name, in reference-map order; made and opened by open, closed by
	 * close.
	 */
	final Map<String, ServiceTracker<Object, Object>> trackers = new LinkedHashMap<String, ServiceTracker<Object, Object>>();
	/**
	 * Services sorted by ServiceReference in reverse, so firstEntry is the best: ranking 10 before
	 * ranking 0, and at equal ranking service id 5 before id 9.
	 */
	final Map<String, TreeMap<ServiceReference<Object>, Object>> available = new LinkedHashMap<String, TreeMap<ServiceReference<Object>, Object>>();
	/**
	 * Every live instance: one for a plain component, one per newInstance for a factory, one per
	 * session plus any shared one for CONVERSATION.
	 */
	final List<Holder> holders = new ArrayList<Holder>();
	/**
	 * Set only for a factory or CONVERSATION component; other instances keep theirs in their
	 * Holder.
	 */
	ServiceRegistration<?> registration;
	/**
	 * While false, tracker callbacks and checkState do nothing.
	 */
	boolean opened;
	/**
	 * True from a successful activate until deactivate; a failed activate leaves it false.
	 */
	boolean active;
	/**
	 * busy marks a checkState in progress; a nested call on the same thread only sets dirty so the
	 * running loop looks again.
	 */
	boolean busy;
	boolean dirty;

	/**
	 * A created component: its instance, context and service registration.
	 */
	class Holder implements ComponentInstance {
		Object instance;
		Context context;
		ServiceRegistration<?> registration;
		/**
		 * The service bound per reference name; unbindOne and disposeHolder read it to know what
		 * to unbind.
		 */
		final Map<String, Object> bound = new LinkedHashMap<String, Object>();
		/**
		 * False only for an instance made for a session.
		 */
		boolean shared = true;

		public void dispose() {
			disposeHolder(this);
		}

		public Object getInstance() {
			return instance;
		}
	}

	/**
	 * The ComponentContext handed to activate/deactivate.
	 */
	class Context implements ComponentContext {
		final Dictionary<String, Object> props;
		final Holder holder;

		Context(Dictionary<String, Object> props, Holder holder) {
			this.props = props;
			this.holder = holder;
		}

		public Dictionary<String, Object> getProperties() {
			return props;
		}

		public Object locateService(String name) {
			return best(name);
		}

		@SuppressWarnings("unchecked")
		public <S> S locateService(String name, ServiceReference<S> reference) {
			return bctx.getService(reference);
		}

		public Object[] locateServices(String name) {
			List<Object> all = all(name);
			// null, not an empty array, when nothing is tracked.
			return all.isEmpty() ? null : all.toArray();
		}

		public BundleContext getBundleContext() {
			return bctx;
		}

		public Bundle getUsingBundle() {
			return null;
		}

		public ComponentInstance getComponentInstance() {
			return holder;
		}

		public void enableComponent(String name) {
		}

		public void disableComponent(String name) {
		}

		public ServiceReference<?> getServiceReference() {
			// null for unpublished instances: noservice ones, ones without interfaces, and
			// per-session ones.
			return holder.registration == null ? null : holder.registration.getReference();
		}
	}

	public ESComponentManager(EasyServiceManagerImp esm, Bundle bundle, Class<?> cls, ComponentConfig cc) {
		this.esm = esm;
		this.bundle = bundle;
		this.bctx = bundle.getBundleContext();
		this.cls = cls;
		this.cc = cc;
	}

	public ComponentConfig getConfig() {
		return cc;
	}

	/**
	 * Starts tracking the references; the component is created as soon as they are satisfied.
	 */
	public void open() throws InvalidSyntaxException {
		for (final ESRefInfo ref : cc.getRefMap().values()) {
			// Interface com.x.IFoo with target (name=a) gives (&(objectClass=com.x.IFoo)(name=a)).
			String target = EasyServiceManagerImp.substituteVariables(ref.getTarget());
			String f = "(" + Constants.OBJECTCLASS + "=" + ref.getRefInterface() + ")";
			if (target != null && target.length() > 0) {
				f = "(&" + f + target + ")";
			}
			Filter filter = FrameworkUtil.createFilter(f);
			ServiceTracker<Object, Object> t = new ServiceTracker<Object, Object>(bctx, filter,
					new ServiceTrackerCustomizer<Object, Object>() {
						public Object addingService(ServiceReference<Object> reference) {
							// Returning null leaves the reference untracked, so a service that
							// can't be got never satisfies anything.
							Object svc = bctx.getService(reference);
							if (svc != null) {
								synchronized (ESComponentManager.this) {
									available.get(ref.getName()).put(reference, svc);
								}
								serviceAdded(ref, svc);
							}
							return svc;
						}

						public void modifiedService(ServiceReference<Object> reference, Object service) {
						}

						public void removedService(ServiceReference<Object> reference, Object service) {
							synchronized (ESComponentManager.this) {
								available.get(ref.getName()).remove(reference);
							}
							// The instance is unbound before the service is released.
							serviceRemoved(ref, service);
							bctx.ungetService(reference);
						}
					});
			trackers.put(ref.getName(), t);
			// Made before any tracker opens, so callbacks always find the entry.
			available.put(ref.getName(), new TreeMap<ServiceReference<Object>, Object>(Collections.reverseOrder()));
		}
		// Services found while opening are only collected, as opened is still false; the single
		// checkState below decides.
		for (ServiceTracker<Object, Object> t : trackers.values()) {
			t.open();
		}
		synchronized (this) {
			opened = true;
		}
		checkState();
		if (!active) {
			StringBuilder missing = new StringBuilder();
			for (ESRefInfo ref : cc.getRefMap().values()) {
				if (ref.isMandatory() && best(ref.getName()) == null) {
					// Each unmet mandatory reference is listed as its interface plus its raw,
					// unsubstituted target.
					missing.append(' ').append(ref.getRefInterface()).append(ref.getTarget() == null ? "" : ref.getTarget());
				}
			}
			MLog.getLog().info("EasyService component " + cc.getName() + " waits for:" + missing);
		}
	}

	public void close() {
		synchronized (this) {
			// opened goes false first so removals reported by the closing trackers are ignored;
			// deactivate unbinds while services are still held.
			opened = false;
			if (active) {
				deactivate();
			}
		}
		for (ServiceTracker<Object, Object> t : trackers.values()) {
			t.close();
		}
	}

	/**
	 * @return the highest ranked service of a reference, or null
	 */
	synchronized Object best(String refName) {
		TreeMap<ServiceReference<Object>, Object> m = available.get(refName);
		// null for an unknown reference name as well as for one with no service.
		return m == null || m.isEmpty() ? null : m.firstEntry().getValue();
	}

	synchronized List<Object> all(String refName) {
		TreeMap<ServiceReference<Object>, Object> m = available.get(refName);
		// A copy, so callers may iterate while services come and go.
		return m == null ? new ArrayList<Object>() : new ArrayList<Object>(m.values());
	}

	synchronized boolean satisfied() {
		for (ESRefInfo ref : cc.getRefMap().values()) {
			// Optional references never hold the component back.
			if (ref.isMandatory() && best(ref.getName()) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates or drops the component as its references come and go; re-entrant calls (from services this
	 * component publishes) are folded into the running one.
	 */
	synchronized void checkState() {
		if (!opened) {
			return;
		}
		// Since the method is synchronized, busy is seen true only by the thread already inside,
		// through a call made from activate or deactivate.
		if (busy) {
			dirty = true;
			return;
		}
		busy = true;
		try {
			do {
				dirty = false;
				boolean sat = satisfied();
				if (sat && !active) {
					activate();
				} else if (!sat && active) {
					deactivate();
				}
			} while (dirty && opened);
		} finally {
			busy = false;
		}
	}

	synchronized void serviceAdded(ESRefInfo ref, Object svc) {
		if (!opened) {
			return;
		}
		if (active) {
			for (Holder h : liveHolders()) {
				// A multiple reference takes every new service; a single one only when nothing is
				// bound, so a higher ranked arrival doesn't replace it.
				if (ref.isMultiple() || h.bound.get(ref.getName()) == null) {
					bindOne(h, ref, svc);
				}
			}
		} else {
			// This may be the last missing mandatory service.
			checkState();
		}
	}

	synchronized void serviceRemoved(ESRefInfo ref, Object svc) {
		if (!opened || !active) {
			return;
		}
		boolean rebindAll = false;
		for (Holder h : liveHolders()) {
			if (ref.isMultiple()) {
				unbindOne(h, ref, svc);
			} else if (h.bound.get(ref.getName()) == svc) {
				// A dynamic or optional single reference is swapped in place: unbindOne binds the
				// next best.
				if (ref.getPolicy() == com.garvanix.common.annotations.es.ESRef.PolicyType.DYNAMIC || !ref.isMandatory()) {
					unbindOne(h, ref, svc);
				} else {
					rebindAll = true;
				}
			}
		}
		if (rebindAll) {
			// a static mandatory reference went away: the component is recreated with a replacement, if any
			deactivate();
			checkState();
		} else if (!satisfied()) {
			checkState();
		}
	}

	List<Holder> liveHolders() {
		// A copy, since disposeHolder removes from holders during iteration.
		return new ArrayList<Holder>(holders);
	}

	void bindOne(Holder h, ESRefInfo ref, Object svc) {
		try {
			EasyServiceManagerImp.bind(h.instance, ref, svc);
			// Recorded only on success; a failed bind leaves the instance without the service.
			h.bound.put(ref.getName(), svc);
		} catch (Exception e) {
			MLog.getLog().error("can't bind " + ref.getName() + " of " + cc.getName(), e);
		}
	}

	void unbindOne(Holder h, ESRefInfo ref, Object svc) {
		try {
			EasyServiceManagerImp.unbind(h.instance, ref, svc);
			// Only the service recorded as bound is cleared; a single reference then gets the next
			// best, which no longer includes the removed one.
			if (h.bound.get(ref.getName()) == svc) {
				h.bound.remove(ref.getName());
				if (!ref.isMultiple()) {
					Object other = best(ref.getName());
					if (other != null && other != svc) {
						bindOne(h, ref, other);
					}
				}
			}
		} catch (Exception e) {
			MLog.getLog().error("can't unbind " + ref.getName() + " of " + cc.getName(), e);
		}
	}

	Dictionary<String, Object> baseProperties() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		for (Map.Entry<String, Object> p : cc.getService().getProperties().entrySet()) {
			// Skipped since a Hashtable rejects null values.
			if (p.getValue() != null) {
				props.put(p.getKey(), p.getValue());
			}
		}
		props.put(ComponentConstants.COMPONENT_NAME, cc.getName());
		return props;
	}

	/**
	 * The name of the ComponentFactory of a factory component: &lt;first service interface&gt;_ES_Factory.
	 */
	String factoryName() {
		List<String> itfs = cc.getService().getInterfaces();
		// E.g. first interface com.x.IFoo gives com.x.IFoo_ES_Factory; with none, the
		// implementation class name is used.
		return (itfs.isEmpty() ? cc.getImplementation() : itfs.get(0)) + "_ES_Factory";
	}

	void activate() {
		try {
			// No instance here: each newInstance on the registered factory makes one.
			if (cc.getService().isFactory()) {
				Dictionary<String, Object> props = baseProperties();
				props.put(ComponentConstants.COMPONENT_FACTORY, factoryName());
				registration = bctx.registerService(ComponentFactory.class.getName(), new ComponentFactory() {
					public ComponentInstance newInstance(Dictionary<String, ?> properties) {
						return createInstance(properties);
					}
				}, props);
			} else if (cc.getService().getScope() == ScopeType.CONVERSATION && !cc.getService().isNoservice()) {
				Dictionary<String, Object> props = baseProperties();
				props.put(ComponentConstants.COMPONENT_ID, Long.valueOf(ids.incrementAndGet()));
				registration = registerService(null, props);
			} else {
				createInstance(null);
			}
			// Not reached if anything threw: active stays false and the next added service retries
			// through checkState.
			active = true;
			MLog.getLog().info("EasyService component activated: " + cc.getName());
		} catch (Throwable e) {
			MLog.getLog().error("can't activate EasyService component " + cc.getName(), e);
		}
	}

	void deactivate() {
		// Cleared first so removals reported during teardown return early in serviceRemoved.
		active = false;
		for (Holder h : liveHolders()) {
			disposeHolder(h);
		}
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already gone with the bundle
			}
			registration = null;
		}
		MLog.getLog().info("EasyService component deactivated: " + cc.getName());
	}

	/**
	 * Creates an instance: references bound, activate(ComponentContext) called, published under its interfaces
	 * (except noservice components); the properties of a factory's newInstance are added to the component's.
	 */
	Holder createInstance(Dictionary<String, ?> extra) {
		Dictionary<String, Object> props = baseProperties();
		if (extra != null) {
			for (Enumeration<String> e = extra.keys(); e.hasMoreElements();) {
				String k = e.nextElement();
				// newInstance properties override configured ones; component.id is set after and
				// overrides both.
				props.put(k, extra.get(k));
			}
		}
		props.put(ComponentConstants.COMPONENT_ID, Long.valueOf(ids.incrementAndGet()));
		Holder h = newHolder(props);
		synchronized (this) {
			holders.add(h);
		}
		if (!cc.getService().isNoservice() && !cc.getService().getInterfaces().isEmpty()) {
			// Without interfaces, or when noservice, the instance is activated but not published.
			h.registration = registerService(h, props);
		}
		return h;
	}

	Holder newHolder(Dictionary<String, Object> props) {
		Holder h = new Holder();
		try {
			h.instance = cls.newInstance();
			for (ESRefInfo ref : cc.getRefMap().values()) {
				// Multiple references get every tracked service, single ones the best; an optional
				// one with none stays unbound.
				if (ref.isMultiple()) {
					for (Object s : all(ref.getName())) {
						bindOne(h, ref, s);
					}
				} else {
					Object s = best(ref.getName());
					if (s != null) {
						bindOne(h, ref, s);
					}
				}
			}
			h.context = new Context(props, h);
			// Runs after all binds; if it throws, the holder never enters holders.
			EasyServiceManagerImp.invokeLifecycle(h.instance, "activate", h.context);
			return h;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("can't create " + cc.getName(), e);
		}
	}

	void disposeHolder(Holder h) {
		synchronized (this) {
			holders.remove(h);
		}
		if (h.registration != null) {
			try {
				// Unpublished before deactivate runs, so no new caller finds it mid-shutdown.
				h.registration.unregister();
			} catch (IllegalStateException e) {
				// already gone
			}
			h.registration = null;
		}
		try {
			EasyServiceManagerImp.invokeLifecycle(h.instance, "deactivate", h.context);
		} catch (Exception e) {
			// Logged, and the references are still unbound.
			MLog.getLog().error("deactivate of " + cc.getName() + " failed", e);
		}
		for (ESRefInfo ref : cc.getRefMap().values()) {
			Object svc = h.bound.get(ref.getName());
			// References held in static fields are left as they are.
			if (svc != null && !ref.isStaticField()) {
				try {
					EasyServiceManagerImp.unbind(h.instance, ref, svc);
				} catch (Exception e) {
					// leave it
				}
			}
		}
	}

	/**
	 * Publishes the instance (or, for CMT and CONVERSATION components, a proxy in front of it).
	 * @param h the instance; null for a CONVERSATION component (instances are made per session)
	 */
	ServiceRegistration<?> registerService(final Holder h, Dictionary<String, Object> props) {
		List<String> names = cc.getService().getInterfaces();
		Object service = h == null ? null : h.instance;
		boolean cmt = cc.getService().getTxType() == TxType.CMT;
		// A CONVERSATION component (h null) needs a proxy to pick the session's instance; a CMT
		// one, to wrap calls in transactions.
		if (h == null || cmt) {
			List<Class<?>> itfs = new ArrayList<Class<?>>();
			for (String n : names) {
				try {
					// A missing interface aborts the registration with IllegalStateException.
					itfs.add(bundle.loadClass(n));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			service = Proxy.newProxyInstance(cls.getClassLoader(), itfs.toArray(new Class[itfs.size()]),
					new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
							Object target = h != null ? h.instance : conversationInstance();
							// equals, hashCode and toString skip the transaction wrapping.
							if (m.getDeclaringClass() == Object.class) {
								return m.invoke(target, args);
							}
							return call(target, m, args);
						}
					});
		}
		return bctx.registerService(names.toArray(new String[names.size()]), service, props);
	}

	/**
	 * The instance of the current session, made on first use; without a session, one shared instance.
	 */
	synchronized Object conversationInstance() {
		ISession s = SessionContext.getSession();
		String key = CONVERSATION_KEY + cc.getName();
		Holder h = s == null ? null : (Holder) s.getAttribute(key);
		if (h != null && !holders.contains(h)) {
			h = null; // disposed with the component: the session gets a new instance
		}
		// Without a session, the last shared holder in the list is reused.
		if (h == null && s == null) {
			for (Holder o : holders) {
				if (o.shared) {
					h = o;
				}
			}
		}
		if (h == null) {
			Dictionary<String, Object> props = baseProperties();
			props.put(ComponentConstants.COMPONENT_ID, Long.valueOf(ids.incrementAndGet()));
			h = newHolder(props);
			// Only a sessionless instance is shared; a session's instance is stored under key.
			h.shared = s == null;
			holders.add(h);
			if (s != null) {
				s.setAttribute(key, h);
			}
		}
		return h.instance;
	}

	/**
	 * Drops the instance of the current session, if this is a CONVERSATION component.
	 */
	synchronized void clearSessionInstance() {
		ISession s = SessionContext.getSession();
		if (s == null || cc.getService().getScope() != ScopeType.CONVERSATION) {
			return;
		}
		String key = CONVERSATION_KEY + cc.getName();
		Holder h = (Holder) s.getAttribute(key);
		if (h != null) {
			// Removed before disposal, so this session's next call makes a fresh instance.
			s.removeAttribute(key);
			disposeHolder(h);
		}
	}

	/**
	 * Calls a method of the component; for CMT components, not marked {@link TxIgnore}, inside a JTA transaction
	 * (joined if one is running, else begun here and committed, or rolled back when the call throws).
	 */
	Object call(Object target, Method m, Object[] args) throws Throwable {
		// Looked up on the implementation class so its annotations, such as TxIgnore, are seen.
		Method im = cls.getMethod(m.getName(), m.getParameterTypes());
		if (cc.getService().getTxType() != TxType.CMT || im.isAnnotationPresent(TxIgnore.class)) {
			return invoke(target, im, args);
		}
		TransactionManager tm = (TransactionManager) esm.getService(cls, bundle, TransactionManager.class.getName(), null);
		// Without a TransactionManager service, calls run with no transaction.
		if (tm == null) {
			return invoke(target, im, args);
		}
		Transaction suspended = null;
		if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
			// A running transaction is joined, unless REQUIRES_NEW: then it is suspended and
			// another begun.
			if (!requiresNew(im)) {
				return invoke(target, im, args);
			}
			suspended = tm.suspend();
		}
		try {
			tm.begin();
			Object rt;
			try {
				rt = invoke(target, im, args);
			} catch (Throwable e) {
				// Any throwable rolls back, then the method's own exception is rethrown.
				try {
					tm.rollback();
				} catch (Exception e1) {
					MLog.getLog().error("rollback failed", e1);
				}
				throw e;
			}
			// Marked rollback-only during the call: rolled back, yet the result is still returned.
			if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
				tm.rollback();
			} else {
				tm.commit();
			}
			return rt;
		} finally {
			// Resumed even when begin, commit or rollback fails.
			if (suspended != null) {
				tm.resume(suspended);
			}
		}
	}

	/**
	 * @return true for a method marked @javax.ejb.TransactionAttribute(REQUIRES_NEW): it runs in a transaction of
	 *         its own, the caller's is suspended meanwhile
	 */
	static boolean requiresNew(Method m) throws Exception {
		for (java.lang.annotation.Annotation a : m.getAnnotations()) {
			// Matched by name and read by reflection, so javax.ejb need not be on the class path;
			// String.valueOf of the enum gives its name.
			if (a.annotationType().getName().equals("javax.ejb.TransactionAttribute")) {
				return "REQUIRES_NEW".equals(String.valueOf(a.annotationType().getMethod("value").invoke(a)));
			}
		}
		return false;
	}

	private static Object invoke(Object target, Method m, Object[] args) throws Throwable {
		try {
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the method's own exception for callers and the rollback path.
			throw e.getTargetException();
		}
	}
}
