package com.garvanix.common.remote.ws;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.remote.Callback;
import com.garvanix.common.remote.IRemoteProtocolProvider;
import com.garvanix.common.remote.IRemoteProxy;
import com.garvanix.common.remote.IRemoteServiceContainer;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.core.MangleClassInfoPool;
import com.garvanix.common.remote.core.RemoteServiceContainer;
import com.garvanix.common.remote.core.ServiceProxyHandler;
import com.garvanix.common.remote.core.saas.ISaasableRemoteProxy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import org.osgi.service.component.ComponentContext;

/**
 * The "ws" service protocol: on the client a remote service is a proxy that sends each call through the URL's
 * binding and transport; on the server calls are served by a {@link RemoteServiceContainer} over the registry.
 */
@EasyService(properties = @Property(name = "protocol", value = "ws"))
public class WSRemoteProtocolProvider implements IRemoteProtocolProvider {
	@ESRef
	IRemoteServiceRegister register;
	@ESRef
	IEasyServiceManager serviceManager;
	RemoteServiceContainer container;
	/**
	 * Keys are weak. The values are weak too, because each bridge loader has its key as parent,
	 * and a strong value would keep that key alive.
	 */
	static final Map<ClassLoader, WeakReference<ClassLoader>> proxyLoaders = new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();

	public WSRemoteProtocolProvider() {
	}

	/**
	 * @param serviceManager the registry whose services are called; null on a client
	 */
	public WSRemoteProtocolProvider(IRemoteServiceRegister register, IEasyServiceManager serviceManager) {
		this.register = register;
		this.serviceManager = serviceManager;
	}

	protected void activate(ComponentContext context) {
		register.register(getProtocol(), this);
	}

	protected void deactivate(ComponentContext context) {
		register.unregister(getProtocol(), this);
	}

	public String getProtocol() {
		return "ws";
	}

	/**
	 * Services are reached through the registry; none is bound by name.
	 * @return false
	 */
	public boolean bind(String name, Object service) {
		return false;
	}

	public <T> T lookup(ServiceURL url) throws IllegalArgumentException, IOException {
		return lookup(url, null, null);
	}

	public <T> T lookup(ServiceURL url, Class<T> interfaceClazz) throws IllegalArgumentException, IOException {
		return lookup(url, interfaceClazz, null);
	}

	/**
	 * @param target an LDAP filter choosing among the server's implementations, or null
	 * @return a proxy implementing the interface, {@link IRemoteProxy} and {@link ISaasableRemoteProxy}
	 */
	@SuppressWarnings("unchecked")
	public <T> T lookup(ServiceURL url, Class<T> interfaceClazz, String target) throws IllegalArgumentException,
			IOException {
		Class itf = interfaceClazz;
		if (itf == null) {
			try {
				// With no interface given, it is resolved from the URL's interface name; an
				// unknown name is an IllegalArgumentException.
				itf = MangleClassInfoPool.getDefault().getMangleClassInfo(url.getInterfaceName()).getType();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("unknown interface in " + url, e);
			}
		}
		// The loader must see the interface and this bundle's proxy interfaces, otherwise the
		// proxy cannot be defined.
		return (T) Proxy.newProxyInstance(proxyLoader(itf), new Class[] { itf, IRemoteProxy.class,
				ISaasableRemoteProxy.class }, new ServiceProxyHandler(url, register, target));
	}

	/**
	 * @return the interface's class loader, or one that also sees this bundle's proxy interfaces
	 */
	static synchronized ClassLoader proxyLoader(Class itf) {
		ClassLoader l = itf.getClassLoader();
		try {
			// The interface's loader is used as is when it resolves ISaasableRemoteProxy to this
			// bundle's class. The bootstrap loader (null) is replaced by this class's loader.
			if (l == null || Class.forName(ISaasableRemoteProxy.class.getName(), false, l) == ISaasableRemoteProxy.class) {
				return l == null ? WSRemoteProtocolProvider.class.getClassLoader() : l;
			}
		} catch (ClassNotFoundException e) {
			// bridge below
		}
		// One bridge per interface loader, reused while it is still reachable.
		WeakReference<ClassLoader> r = proxyLoaders.get(l);
		ClassLoader b = r == null ? null : r.get();
		if (b == null) {
			// The parent is the interface's loader, so the interface and its own types resolve as
			// before.
			b = new ClassLoader(l) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					// the proxy interfaces (and the type their methods take) are this bundle's, whatever copy l has
					if (name.equals(IRemoteProxy.class.getName()) || name.equals(ISaasableRemoteProxy.class.getName())
							|| name.equals(Callback.class.getName())) {
						// Only these three names are redirected; every other name goes to the
						// parent.
						return findClass(name);
					}
					return super.loadClass(name, resolve);
				}

				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					return WSRemoteProtocolProvider.class.getClassLoader().loadClass(name);
				}
			};
			proxyLoaders.put(l, new WeakReference<ClassLoader>(b));
		}
		return b;
	}

	public synchronized IRemoteServiceContainer getRemoteServiceContainer(Request request) {
		// Created once, on first use; the method is synchronized so concurrent first calls share
		// one container.
		if (container == null) {
			container = new RemoteServiceContainer(register, serviceManager);
		}
		return container;
	}
}
