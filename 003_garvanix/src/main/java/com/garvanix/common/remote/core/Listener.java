/*
 * Handles one incoming remote call on a connection and writes its reply through the binding that
 * matches the connection's binding protocol. It first resolves the protocol provider and binding
 * from the register. An HTTP request that asks for the service description is answered straight
 * away with the interface's method descriptors, and conditional-GET headers drive caching. Any
 * other request is decoded by the binding, run through the provider's service container and timed
 * for the call logger. The result is either handed to an asynchronous context when it is a
 * subscription, or has its exception localized and is written back.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.I18Nable;
import com.garvanix.common.SuperException;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.log.ILog;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IListener;
import com.garvanix.common.remote.IRemoteProtocolProvider;
import com.garvanix.common.remote.IRemoteServiceContainer;
import com.garvanix.common.remote.IRemoteServiceDiscoverer;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.MethodDescriptor;
import com.garvanix.common.remote.RemoteExceptionWrapper;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.comet.AsynSubscribeResponse;
import com.garvanix.common.remote.comet.IAsynContext;
import com.garvanix.common.remote.comet.IAsynContextManager;
import com.garvanix.common.remote.comet.IAsynMessageStation;
import com.garvanix.common.remote.jmx.RemoteCallLogger;
import com.garvanix.common.remote.jmx.RemoteCallRecord;

import java.io.IOException;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@EasyService(beanFactory = Object.class)
public class Listener implements IListener {
	/**
	 * Comes from the constructor rather than injection, and is used on every call to resolve the
	 * provider and binding by protocol name.
	 */
	IRemoteServiceRegister register;
	@ESRef
	ILog	log;
	@ESRef
	IAsynContextManager asynContextProvider;
	@ESRef
	IAsynMessageStation messageStation;
	/**
	 * Supplies the method descriptors returned for a service-description fetch.
	 */
	@ESRef
	IRemoteServiceDiscoverer discoverer;
	
	public IAsynContextManager getAsynContextProvider() {
		return asynContextProvider;
	}

	public void setAsynContextProvider(IAsynContextManager asynContextProvider) {
		this.asynContextProvider = asynContextProvider;
	}

	public Listener(IRemoteServiceRegister register) {
		this.register = register;
	}



	

	/**
	 * Method DELETE.
	 * 
	 */
	protected static final String	METHOD_DELETE	= "DELETE";

	/**
	 * Method HEAD.
	 * 
	 */
	protected static final String	METHOD_HEAD		= "HEAD";

	/**
	 * Method GET.
	 * 
	 */
	protected static final String	METHOD_GET		= "GET";

	/**
	 * Method OPTIONS.
	 * 
	 */
	protected static final String	METHOD_OPTIONS	= "OPTIONS";

	/**
	 * Method POST.
	 * 
	 */
	protected static final String	METHOD_POST		= "POST";

	/**
	 * Method PUT
	 * 
	 */
	protected static final String	METHOD_PUT		= "PUT";

	/**
	 * Method TRACE.
	 * 
	 */
	protected static final String	METHOD_TRACE	= "TRACE";

	/**
	 * Header name - if-modified-since.
	 * 
	 */
	protected static final String	HEADER_IFMODSINCE	= "If-Modified-Since";

	/**
	 * Header name - if-non-match.
	 * 
	 */
	protected static final String	HEADER_IFNONEMATCH	= "If-None-Match";

	/**
	 * Header name - last-modified.
	 * 
	 */
	protected static final String	HEADER_LASTMOD		= "Last-Modified";

	/**
	 * Only RemoteExceptionWrapper and AccessControlException from the call are turned into an
	 * error response. Any other exception raised while decoding or calling propagates to the
	 * caller of act.
	 */
	@Override
	public void act(IConnection conn) throws IOException {
		// The provider may be null here. That is only checked after the service-description
		// branch, which never uses it, so descriptions can be served for a protocol that has no
		// provider.
		IRemoteProtocolProvider p = register
				.lookupServiceProtocolProvider(conn.getServiceProtocol());
		IBinding binding = this.register.lookupBinding(conn
				.getBindingProtocol());
		// Without a binding no request can be decoded and no reply encoded. An HTTP client
		// therefore gets a 400 naming the protocol, and other connection types get no reply at
		// all.
		if (binding == null) {
			if (log.isDebugEnabled()){
				log.warn(Response.ExceptionType.ET_SE_BINDING_NOT_SUPPORT+"", 
						new UnsupportedOperationException(
								("can not find binding for protocol : ")
										+ conn.getBindingProtocol()));}
			if (conn instanceof HttpConnection) {
				((HttpConnection) conn).getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "can not find binding for protocol : " + conn.getBindingProtocol());
			}
			return;
		}
		Request req = null;
		// Starts empty so the error paths below can fill in the exception and its type.
		Response resp = new Response();
		IRemoteServiceContainer rc = null;
		if (conn instanceof HttpConnection) {
			HttpConnection httpConn = (HttpConnection) conn;
			if (httpConn.isFetchSdl()) {

				// The servlet API returns -1 when the header is absent, which the check below
				// relies on.
				long ifModifiedSince = httpConn.getRequest()
						.getDateHeader(HEADER_IFMODSINCE);
				Class clz;
				try {
					clz = binding.getInterfaceClass(conn.getInterfaceName());
				} catch (ClassNotFoundException e) {
					httpConn.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// Resolves the interface's own class file relative to its package; for a class
				// a.b.IFoo the lookup is "IFoo.class". Its last-modified time then serves as the
				// description's modification date.
				URLConnection classFile = clz.getResource(
						clz.getName().substring(clz.getName().lastIndexOf('.') + 1)+".class").openConnection();
				long lastModified = classFile.getLastModified();
				// Only the modification time is needed, so the stream the connection opens is
				// closed at once.
				classFile.getInputStream().close();
				// HTTP dates have whole-second precision, hence the 999 ms allowance. Example: a
				// file time of 1,000,500 against a header parsed as 1,000,000 gives 1,000,500 <=
				// 1,000,999, so the reply is 304 with no body.
				if (ifModifiedSince > -1 && lastModified > 0 //
						&& lastModified <= (ifModifiedSince + 999) //
				) {
					httpConn.getResponse().setStatus(
							HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
				if (lastModified > 0) {
					httpConn.getResponse().setDateHeader(HEADER_LASTMOD,
							lastModified);
				}
				// Only a query containing "&v" after its first character gets a far-future
				// Expires. The offset is 10000*3600*24 = 864,000,000 ms, which still fits in an
				// int, times 365 as a long = 315,360,000,000 ms.
				if (httpConn.getRequest().getQueryString().indexOf("&v") > 0) {
					//10 year
					httpConn.getResponse().setDateHeader("Expires",System.currentTimeMillis() + 10000*3600*24*365l);
				}
				
				// Both attributes are set on the connection before replyResponse, which receives
				// that connection.
				httpConn.setAttribute("requestId", httpConn.getRequestURL().getTransportUrl());
				
				conn.setAttribute("callback", "EasyServiceClient._remoteProxyRegisterFromServer");
				MethodDescriptor [] mds = this.discoverer.queryMethodDescriptors(conn.getInterfaceName());
				resp.setResult(mds);
				binding.replyResponse(conn, resp);
				return;
			}
		}
		RemoteCallRecord rcr = null;
		// A missing provider is reported inside the response instead of being thrown, so the
		// normal reply path below still sends it.
		if (p == null) {
			resp
					.setExceptionType(Response.ExceptionType.ET_SE_PROTOCOL_NOT_SUPPORT);
			resp.setException(new UnsupportedOperationException(
					"can not find provider for protocol : "
							+ conn.getBindingProtocol()));
		} else {
			try {
				req = binding.getRequest(conn);
				rcr = new RemoteCallRecord(req);
				// The request currently in the context is captured into the new remote request
				// before being replaced by it. Later code reading RequestContext, such as the
				// locale lookup, then sees the remote request.
				req.setHttpRequest(RequestContext.getRequest());
				RequestContext.setRequest(req);
				RemoteCallLogger.logStart(rcr);
				rc = p.getRemoteServiceContainer(req);
				resp = rc.localCall(req);
			} catch (RemoteExceptionWrapper e) {
				resp.setException(e);
				resp.setExceptionType(e.getType());
			} catch (AccessControlException e){
				resp.setException(new AccessControlException(e.getMessage()));
				resp.setExceptionType(Response.ExceptionType.ET_SE_NO_PERMISSION);
			}finally {
				// The record exists only if the binding decoded the request. A decoding failure
				// therefore logs no end, but a failed local call still does.
				if(rcr != null){
					rcr.setEndTime(System.currentTimeMillis());
					RemoteCallLogger.logEnd(rcr);
				}
			}
		}
		// Subscription responses are not answered now. Everything needed to reply later is stored
		// on a new async context that is subscribed to the message station, then started.
		if (resp instanceof AsynSubscribeResponse) {
			Map m = new HashMap();
			m.put(HttpServletRequest.class.getName(),((HttpConnection)conn).getRequest());
			IAsynContext ac = asynContextProvider.createAsynContext(m);
			messageStation.subscribe(ac);
			ac.setAttribute(IRemoteServiceContainer.class.getName(), rc);
			ac.setAttribute(IBinding.class.getName(), binding);
			ac.setAttribute(IRequest.class.getName(), req);
			ac.setAttribute(IConnection.class.getName(), conn);
			ac.setAttribute(Response.class.getName(), resp);
			// The first call argument is the message pattern and the second must be a Long
			// timeout, or the cast fails.
			ac.setAttribute("message_pattern_attribute", req.getArgs()[0]);
			ac.setTimeout((Long)req.getArgs()[1]);
			ac.start();
		} else {
			
			Throwable e = resp.getException();
			if(e != null){
				if(conn instanceof HttpConnection){
					//inner errors are server errors, the rest bad requests
					HttpConnection hconn = (HttpConnection)conn;
					hconn.getResponse().setStatus(resp.getExceptionType() == Response.ExceptionType.ET_SE_INNER_ERROR?HttpServletResponse.SC_INTERNAL_SERVER_ERROR:HttpServletResponse.SC_BAD_REQUEST);
				}
				// The locale comes from the request in the context when it has one, otherwise from
				// the JVM default.
				IRequest reqctx = RequestContext.getRequest();
				Locale l = null;
				if(reqctx != null && reqctx.getLocale() != null){
					l = reqctx.getLocale();
				}else{
					l = Locale.getDefault();
				}
				// Localizable exceptions resolve their own text for the locale; any other
				// exception has its message adjusted by SuperException.
				if(e instanceof I18Nable){
					I18Nable ie = (I18Nable) e;
					ie.prefetch(l);
				}else{
					SuperException.fixMessage(e, l);
				}
			}
			binding.replyResponse(conn, resp);
		}
	}

}
