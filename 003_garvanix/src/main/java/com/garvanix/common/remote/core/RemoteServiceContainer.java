/*
 * Runs an incoming remote Request against a locally registered service and returns the outcome in
 * a Response. localCall checks that the transport protocol fits the interface and settles the
 * session's current Subject: a fixed "jmx" principal for xhttp, or an anonymous login when none
 * exists and security config is on. It then calls innerInvoke, with a permission check under that
 * Subject when one exists. shouldLog and log report denials and results to a statistic log service
 * that is looked up lazily and cached. Failures of the call itself come back inside the Response,
 * typed by category.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.IStatisticLogService;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.management.IJMXServer;
import com.garvanix.common.remote.IRemoteServiceContainer;
import com.garvanix.common.remote.IRemoteServiceDiscoverer;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.batch.IEasyBatchService;
import com.garvanix.common.remote.comet.AsynSubscribeResponse;
import com.garvanix.common.remote.core.comet.ICometService;
import com.garvanix.common.security.auth.EasyPrincipal;
import com.garvanix.common.security.auth.ILoginService;
import com.garvanix.common.security.kernel.KernelUser;
import com.garvanix.limit.ActionUtil;
import com.garvanix.osgi.es.fwk.EasyServiceEnv;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public class RemoteServiceContainer implements IRemoteServiceContainer {
	IRemoteServiceRegister register;
	IEasyServiceManager serviceFinder;
	IStatisticLogService statisticLogService;
	RemoteServiceLogConfig remoteServiceLogConfig;
	public RemoteServiceContainer(IRemoteServiceRegister register,
			IEasyServiceManager serviceFinder) {
		this.register = register;
		this.serviceFinder = serviceFinder;
		IEasyServiceConfAdmin confAdmin = (IEasyServiceConfAdmin) serviceFinder.getService(
				this.getClass(), null,
				IEasyServiceConfAdmin.class.getName(), null);
		if (confAdmin != null) {
			remoteServiceLogConfig = (RemoteServiceLogConfig) confAdmin.get(RemoteServiceLogConfig.class, RemoteServiceLogConfig.class);
		}
	}

	/**
	 * Counts lookups made while the statistic log service is still missing; once it passes 100,
	 * getStatisticLogService returns null without asking the service manager.
	 */
	volatile int tryGetStatisticLogServiceCount = 0;
	public IStatisticLogService getStatisticLogService() {
		if (statisticLogService != null) {
			return statisticLogService;
		}
		// 100次尝试后不再获取
		if (tryGetStatisticLogServiceCount ++ > 100) {
			return null;
		}
		// Runs the lookup with this class's own permissions rather than those of the runAs block
		// in localCall, from which shouldLog and log are called; a non-null result is cached in
		// the field and ends further lookups.
		return AccessController.doPrivileged(new PrivilegedAction<IStatisticLogService> () {

			@Override
			public IStatisticLogService run() {

				statisticLogService = (IStatisticLogService) serviceFinder.getService(
						this.getClass(), null,
						IStatisticLogService.class.getName(), null);
				return statisticLogService;
			}
			
		});		
	}
	
	/**
	 * False without a statistic service. With log config, false unless the interface name has an
	 * entry and, when that entry lists methods, the method is among them. Otherwise the service
	 * decides, and without log config every call goes to the service.
	 */
	public boolean shouldLog(Request request) {
		getStatisticLogService();
		if (statisticLogService == null) {
			return false;
		}
		
		if (remoteServiceLogConfig != null) {
			SingleRemoteServiceLogConfig src = remoteServiceLogConfig
					.getRemoteServiceLogConfigs().get(
							request.getInterfaceClass().getName());
			if (src == null) {
				return false;
			}
			if (!src.getMethodLogConfigs().isEmpty()
					&& (!src.getMethodLogConfigs().containsKey(
							request.getMehtodName()))) {
				return false;
			}
		}
		
		return statisticLogService.shouldPrepareLogForRemoteService(request);
	}
	
	/**
	 * Logging errors are printed and swallowed so they do not alter the outcome of the remote
	 * call.
	 */
	public void log(Permission permission, int status) {
		try {
			getStatisticLogService();
			if (statisticLogService != null) {
				statisticLogService.log(permission, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns rather than throws the exception so the caller can log the denial first; null when
	 * no SecurityManager is installed or the check passes.
	 */
	public static AccessControlException checkPermission(Permission p) {
		try {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				AccessController.checkPermission(p);
			}
			return null;
		} catch (AccessControlException e) {
			return e;
		}
	}
	
	@Override
	public <R, Q> Response<R> localCall(final Request<Q> req) {
		final Response<R> rt = new Response<R>();
		Class<?> ifaceClass = req.getInterfaceClass();
		// Non-xhttp transports may not reach interfaces in the JMX server's package; xhttp may
		// reach only that package, the discoverer and the batch service. A mismatch returns
		// ET_SE_PROTOCOL_NOT_SUPPORT without invoking anything.
		if (!req.getConnection().getTransportProtocol().equals("xhttp")) {
			if (ifaceClass.getPackage().equals(IJMXServer.class.getPackage())) {
				rt.setException(new RuntimeException("xhttp protocol is used to access jmx service. wrong protocol, try xhttp protocol again !"));
				rt.setExceptionType(Response.ExceptionType.ET_SE_PROTOCOL_NOT_SUPPORT);
				return rt;
			}
		} else {
			if (!ifaceClass.getPackage().equals(IJMXServer.class.getPackage()) && !ifaceClass.equals(IRemoteServiceDiscoverer.class)
												&& !ifaceClass.equals(IEasyBatchService.class)) {
				rt.setException(new RuntimeException("http protocol is used to access app service. wrong protocol, try http protocol again !"));
				rt.setExceptionType(Response.ExceptionType.ET_SE_PROTOCOL_NOT_SUPPORT);
				return rt;
			}
			// xhttp 访问时以 jmx 用户身份设置当前 Subject
			Subject sub = (Subject) SessionContext.getSession().getAttribute("ILoginService.current_subject");
			// Replaces the session's subject with a read-only one holding a single principal for a
			// kernel user named "jmx" and empty credential sets.
			EasyPrincipal p = new EasyPrincipal();
			Set<Principal> ps = new HashSet<Principal>();
			KernelUser kUser = new KernelUser();
			kUser.setName("jmx");
			p.setUser(kUser);
			ps.add(p);
			sub = new Subject(true, ps, new HashSet(), new HashSet());
			SessionContext.getSession().setAttribute("ILoginService.current_subject", sub);
		}
		Subject curSubject = (Subject) SessionContext.getSession().getAttribute("ILoginService.current_subject");
		// The attribute is re-read after the anonymous login, so curSubject is set only if the
		// login stored a subject there; a LoginException is printed and leaves it null.
		if (curSubject == null && EasyServiceEnv.getEasyServiceEnv().isSecurityConfigEnabled()) {
			ILoginService loginService = (ILoginService) serviceFinder.getService(
					RemoteServiceContainer.class, null, ILoginService.class.getName(), null);
			if (loginService != null) {
				try {
					loginService.loginByAnonymousUser();
					curSubject = (Subject) SessionContext.getSession().getAttribute("ILoginService.current_subject");
				} catch (LoginException e) {
					e.printStackTrace();
				}
			}
		}		
		if (curSubject == null && EasyServiceEnv.getEasyServiceEnv().isSecurityConfigEnabled()) {
			rt.setException(new RuntimeException("no permission to access "
					+ req.getMehtodName() + " from " + req.getRemoteIp() + " and user = null"));
			rt.setExceptionType(Response.ExceptionType.ET_SE_NO_PERMISSION);
			return rt;
		}
		
		// A null subject reaches here only when security config is off, and the call then goes
		// straight through with no permission check or logging.
		if (curSubject == null) {
			return innerInvoke(req, rt);
		} else {
				return (Response<R>) ActionUtil.runAs(curSubject, new PrivilegedAction<Response<R>>() {
					@Override
					public Response<R> run() {
						boolean log = shouldLog(req);
						RemoteServiceAccessPermission pem = new RemoteServiceAccessPermission(
								req.getInterfaceClass(), req.getMehtodName());
						// With logging, a denial is recorded as STATUS_DENIED and then rethrown;
						// without it, the exception propagates unlogged. Either way no check
						// happens when no SecurityManager is installed.
						if (log) {							
							
							AccessControlException ac = checkPermission(pem);
							if (ac != null) {
								log(pem, IStatisticLogService.STATUS_DENIED);
								throw ac;
							}						
						} else {
							SecurityManager sm = System.getSecurityManager();
							if (sm != null) {
								AccessController.checkPermission(pem);
							}
						}
						
						
						Response<R> resp = innerInvoke(req, rt);
						if (log) {
							log(pem, resp
									.getException() != null ? IStatisticLogService.STATUS_EXCEPTION : IStatisticLogService.STATUS_OK);
						}
						return resp;
					}
				});
		}
	}

	
	/**
	 * Fills the passed Response, except for comet subscribe, which gets a fresh
	 * AsynSubscribeResponse and resolves no service. Every Throwable is caught: an
	 * InvocationTargetException is unwrapped to the service's own exception as
	 * ET_SE_METHOD_NORMAL_EXCEPTION, and anything else becomes ET_SE_INNER_ERROR.
	 */
	private <Q,R> Response<R> innerInvoke(Request<Q> req, Response<R> rt) {
		try {
			if (req.getInterfaceClass().equals(ICometService.class) && req.getMehtodName().equals("subscribe")) {
				return (Response<R>) new AsynSubscribeResponse();
			}
			Q service = (Q) serviceFinder.getService(
					RemoteServiceContainer.class, null,  req.getInterfaceClass()
							.getName(), req.getTarget());
			if (service == null) {
				rt.setExceptionType(Response.ExceptionType.ET_SE_SERVICE_NOT_FOUND);
				rt.setException(new RuntimeException("can not find service: "
						+ req.getInterfaceClass().getName() + " with target="
						+ req.getTarget()));
			} else {				
				rt.setResult((R) req.getMethod().invoke(service,
						req.getArgs()));
			}
		} catch (Throwable e) {
			Throwable e1 = e;
			if (e1 instanceof InvocationTargetException) {
				e1 = ((InvocationTargetException) e1).getTargetException();
				rt.setExceptionType(Response.ExceptionType.ET_SE_METHOD_NORMAL_EXCEPTION);
			} else {
				rt.setExceptionType(Response.ExceptionType.ET_SE_INNER_ERROR);
			} 
			rt.setException(e1);
		}
		return rt;
	}
}
