/*
 * Backs a dynamic proxy for a remote interface. Each call becomes a Request sent through the
 * binding registered for the URL's binding protocol, over a connection from the URL's transport.
 * Methods of IRemoteProxy and ISaasableRemoteProxy are handled locally as control operations, and
 * Object methods never open a connection. Timeouts and tenant id are handler state applied to
 * later calls. Server-side failures are rethrown with server and client stack traces joined.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.remote.Callback;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IRemoteProxy;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.ITransport;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.core.saas.ISaasableRemoteProxy;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceProxyHandler implements InvocationHandler {
	ServiceURL url;
	IConnection conn;
	ITransport transport;
	IRemoteServiceRegister register;
	String target;
	String tenantId;
	int connectTimeout;
	int readTimeout;
	/**
	 * Shared by all handlers for $asynCall work; its size is twice the available processors, e.g.
	 * 16 threads on 8 processors.
	 */
	public static ExecutorService defaultExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
	/**
	 * Only checks that the transport and binding protocols are registered, failing early with
	 * IOException; the binding is looked up again on every call.
	 */
	public ServiceProxyHandler(ServiceURL url,
			IRemoteServiceRegister register, String target)
			throws IOException {
		this.url = url;
		transport = register.lookupTransport(url.getTransportProtocol());
		if (transport == null) {
			throw new IOException("unsupported transport protocol: "
					+ url.getTransportProtocol());
		}
		IBinding binding = register.lookupBinding(url.getBindingProtocol());
		if (binding == null) {
			throw new IOException("unsupported binding protocol: "
					+ url.getBindingProtocol());
		}
		this.register = register;
		this.target = target;
	}

	public ServiceURL getUrl() {
		return url;
	}

	public void setUrl(ServiceURL url) {
		this.url = url;
	}	
		
	

	@Override
	public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
		Class dc = method.getDeclaringClass();
		String mn = method.getName();		
		if (dc == Object.class) { // equals, hashCode and toString are answered here
			return mn.equals("equals") ? (Object) (proxy == args[0]) : mn.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "proxy of " + url;
		}
		// A connection is fetched on every call and the latest kept in conn. Timeouts go on as
		// connection attributes, so values set by $setConnectTimeout or $setReadTimeout apply from
		// the next call, and 0 is sent until then.
		final IConnection connection = conn = transport
				.getConnection(url);
		connection.setAttribute("$conn_connect_timeout", connectTimeout);
		connection.setAttribute("$conn_read_timeout", readTimeout);
		if (dc == IRemoteProxy.class) {
			// Arguments are the callback, method name and argument array. The method is resolved
			// by name and argument count, e.g. "find" with two arguments looks up "find_2". The
			// call then runs on the shared pool and the proxy returns null at once; a non-null
			// callback receives the Response, errors included.
			if (mn.equals("$asynCall")) {
				MangleClassInfo ci = MangleClassInfoPool.getDefault().getMangleClassInfo(url.getInterfaceName());
				final Callback<Response> callback = (Callback<Response>) args[0];
				final Object[] targetArgs = (Object[])args[2];
				final Method targetMethod = ci.getMethod((String) args[1]+"_"+targetArgs.length);
				if (targetMethod == null) {
					throw new RuntimeException("no such method " + args[1]+ ", with args.length="+ targetArgs.length);
				} 
			defaultExecutorService.execute(new Runnable() {

					@Override
					public void run() {
						Response resp = callRemote(targetMethod,targetArgs, connection);
						if (callback != null) {
							callback.invoke(resp);
						}
					}
				});
			} else if (mn.equals("$getSessionId")) {
				return connection.getSessionId();
			} else if (mn.equals("$setConnectTimeout")) {
				this.connectTimeout =  (Integer)args[0];
			} else if (mn.equals("$setReadTimeout")) {
				this.readTimeout =  (Integer)args[0];
			}
			return null;
		} else if (dc == ISaasableRemoteProxy.class) {
			if (mn.equals("$getTenantId")) {
				return tenantId;
			} else if (mn.equals("$setTenantId")) {
				tenantId = (String) args[0];
				return null;
			} else if (mn.equals("$getSessionId")) {
				return connection.getSessionId();
			}
			return null;
		}
		Response response = callRemote(method, args, connection);
		if (response.getException() != null) {
			throw response.getException();
		}
		return  response.getResult();
	}

	/**
	 * Never throws: any failure while building or sending the request becomes a Response typed
	 * ET_CE_INNER_ERROR. The tenant id travels as the ".tenantId" request attribute.
	 */
	private Response callRemote(final Method method, final Object[] args,
			final IConnection connection) {
		IBinding binding = register.lookupBinding(url
				.getBindingProtocol());
		Response resp= null;
		Throwable err = null;
		try {		
			
			Request request = new Request(binding.getInterfaceClass(connection
					.getInterfaceName()), connection, method, args,
					target);
			request.setAttribute(".tenantId", tenantId);
			resp = binding.sendRequest(request);
			err = resp.getException();
			// For exception types declared before ET_CE_START, the trace becomes server frames, a
			// marker frame, then client frames. Example: 3 server and 5 client frames give 7
			// entries: server frames at 0-2, the marker at 3, and client frames 2-4 at 4-6, so
			// client frames 0 and 1 are left out.
			if (err != null && resp.getExceptionType().compareTo(Response.ExceptionType.ET_CE_START) < 0) {
					StackTraceElement[] sts = err.getStackTrace();
					StackTraceElement[] cts = Thread.currentThread().getStackTrace();
					int det = 1;
					StackTraceElement merge[] = new StackTraceElement[sts.length + cts.length - det];
					int i;
					for (i=0; i < sts.length; i ++) {
						merge[i] = sts[i];
					}
					merge[i++] = new StackTraceElement("****end of server side and begin client side***********", "", "",-1);
					for (; i < merge.length; i ++) {
						merge[i] = cts[i - sts.length + det];
					}
					err.setStackTrace(merge);	
				return resp;
			}
			
			
			
		
		} catch (Throwable e) {	
			resp = new Response();
			resp.setException(e);
			resp.setExceptionType(Response.ExceptionType.ET_CE_INNER_ERROR);
		}
		return resp;
	}
}
