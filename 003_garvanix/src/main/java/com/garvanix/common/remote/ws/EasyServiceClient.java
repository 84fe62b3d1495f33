package com.garvanix.common.remote.ws;

import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.core.CookieManager;
import com.garvanix.common.remote.core.HttpClientTransport;
import com.garvanix.common.remote.core.MultiThreadInMemoryCookieStore;
import com.garvanix.common.remote.core.ServiceProtocolRegister;
import com.garvanix.common.remote.core.XHttpClientTransport;
import com.garvanix.common.remote.core.hessian.HessianBinding;
import com.garvanix.common.remote.core.rest.JacksonBinding;
import com.garvanix.common.remote.core.rest.RestBinding;
import com.garvanix.common.remote.core.saas.ISaasableRemoteProxy;
import com.garvanix.common.remote.core.text.STextBinding;
import com.garvanix.common.remote.core.text.TextBinding;

import java.io.IOException;
import java.net.CookieHandler;

/**
 * The Java client of remote services outside the framework: a proxy per service, calls over hessian (the
 * default), rest, jackson, text or stext, on http or xhttp. Each thread has its own HTTP sessions; a new thread
 * starts with its parent's.
 */
public class EasyServiceClient {
	static ServiceProtocolRegister register;

	static synchronized ServiceProtocolRegister getRegister() {
		if (register == null) {
			ServiceProtocolRegister r = new ServiceProtocolRegister();
			r.register("hessian", new HessianBinding(r));
			r.register("rest", new RestBinding(r));
			r.register("jackson", new JacksonBinding(r));
			r.register("text", new TextBinding(r));
			r.register("stext", new STextBinding(r));
			r.register("http", new HttpClientTransport());
			r.register("xhttp", new XHttpClientTransport());
			r.register("ws", new WSRemoteProtocolProvider(r, null));
			if (!(CookieHandler.getDefault() instanceof CookieManager)) {
				CookieHandler.setDefault(new CookieManager(new MultiThreadInMemoryCookieStore()));
			}
			register = r;
		}
		return register;
	}

	/**
	 * @return a hessian proxy of <code>http://host:port/easyservice/&lt;interface&gt;</code>
	 */
	public static Object lookup(String host, int port, Class interfaceClass) throws IOException {
		return lookup(host, port, interfaceClass, null);
	}

	/**
	 * @param target an LDAP filter on the properties of the server's implementations, or null
	 */
	public static Object lookup(String host, int port, Class interfaceClass, String target) throws IOException {
		return lookup(new ServiceURL("ws", "hessian", "http://" + host + ":" + port + ServiceURL.SERVICE_PATH
				+ interfaceClass.getName()), interfaceClass, target);
	}

	public static Object lookup(ServiceURL url, Class interfaceClass, String target) throws IOException {
		return getRegister().lookup(url, interfaceClass, target);
	}

	/**
	 * Sends the tenant id with every later call of the proxy.
	 */
	public static void injectTenantId(Object proxy, String tenantId) {
		((ISaasableRemoteProxy) proxy).$setTenantId(tenantId);
	}

	/**
	 * Forgets the HTTP sessions of the current thread: its next calls start new ones.
	 */
	public static void clearCurrentThreadSessions() {
		getRegister();
		CookieHandler ch = CookieHandler.getDefault();
		if (ch instanceof CookieManager) {
			((CookieManager) ch).getCookieStore().removeAll();
		}
	}
}
