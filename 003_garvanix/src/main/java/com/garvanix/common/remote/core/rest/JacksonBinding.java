/*
 * Maps HTTP calls to interface methods and back using Jackson JSON, both on the serving side
 * (getRequest, replyResponse) and the calling side (sendRequest). When serving, the interface
 * comes from RestBinding's shared class-info pool, the method from the last path segment plus the
 * count of non-dot parameters, and each argument is parsed from a request parameter as JSON.
 * Values such as the pretty-format flag are stored on the connection in getRequest and read again
 * by replyResponse. When calling, arguments go out as URL-encoded JSON in a query string and the
 * reply body is parsed into the method's return type, with error bodies rebuilt into exceptions
 * where possible.
 */
package com.garvanix.common.remote.core.rest;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ParamList;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.log.ILog;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.RemoteExceptionWrapper;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.core.HttpConnection;
import com.garvanix.common.remote.core.MangleClassInfo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.ComponentContext;

@EasyService(properties = @Property(name="protocol", value="jackson"))
public class JacksonBinding implements IBinding {

	@ESRef
	ILog log;
	
	@ESRef
	IRemoteServiceRegister register;
	
	/**
	 * One mapper per binding with the JSR-353 module added so javax.json types can be read and
	 * written; every call on this instance shares it.
	 */
	ObjectMapper mapper;
	
	public JacksonBinding() {
		mapper = new ObjectMapper();
		mapper.registerModule(new JSR353Module());
	}
	
	/**
	 * For use without component injection: the register is passed in directly and the log field
	 * stays null.
	 */
	public JacksonBinding(IRemoteServiceRegister register) {
		this.register = register;
		mapper = new ObjectMapper();
		mapper.registerModule(new JSR353Module());
	}

	@Override
	public Class getInterfaceClass(String name) throws ClassNotFoundException {
		// A name the pool cannot resolve propagates as ClassNotFoundException.
		MangleClassInfo mci = RestBinding.mangleClassInfoPool.getMangleClassInfo(name);
		return mci.getType();
	}

	public String getProtocol() {
		return "jackson";
	}

	@Override
	public Request getRequest(IConnection conn) throws RemoteExceptionWrapper {
		Request req = new Request();
		HttpConnection httpConnection = (HttpConnection)conn;
		HttpServletRequest servletRequest = httpConnection.getRequest();
		String clz = conn.getInterfaceName();
		MangleClassInfo mci = null;
		try {
			mci = RestBinding.mangleClassInfoPool.getMangleClassInfo(clz);
		} catch (ClassNotFoundException e) {
			throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
		}
		req.setInterfaceClass(mci.getType());
		
		//从pathInfo中提取出方法名称
		String pathInfo = conn.getPathInfo();
		// For a path "/svc/sayHello", p is 4 and methodStr is "sayHello"; with no slash, p is -1
		// and the whole path is used.
		int p = pathInfo.lastIndexOf('/');
		String methodStr = pathInfo.substring(p+1);
		
		// Defaults body decoding to UTF-8 only when the client declared no encoding; per the
		// servlet API this must precede reading any parameter, which is why it comes before the
		// first getParameter call here.
		String ec = servletRequest.getCharacterEncoding();
		if (ec == null) {
			try {
				servletRequest.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		req.setTarget(servletRequest.getParameter(RestBinding.TARGET_PARAM));
        
		// Kept on the connection so replyResponse can shape the reply.
		conn.setAttribute(RestBinding.JS_BACK, servletRequest.getParameter(RestBinding.JS_BACK));
		conn.setAttribute(RestBinding.CUSTOM_RESPONSE, servletRequest.getParameter(RestBinding.CUSTOM_RESPONSE));
		conn.setAttribute(RestBinding.PRETTY_FORMAT, servletRequest.getParameter(RestBinding.PRETTY_FORMAT));
		
		String paramStyle = servletRequest.getParameter(RestBinding.PARAM_STYLE);		

		Enumeration<String> pns = servletRequest.getParameterNames();
		req.setConnection(conn);
		
		List<String> params = new ArrayList<String>();
	
		
		// Names starting with '.' are control values copied onto the request as attributes; every
		// other name counts as a call argument.
		while(pns.hasMoreElements()) {
			String pn = pns.nextElement();
			if (pn.charAt(0) != '.') {
				params.add(pn);
			} else {
				req.setAttribute(pn, servletRequest.getParameter(pn));
			}
		}

		// Named style is the default: when the style parameter is absent or "1", arguments are
		// found by the method's declared parameter names; any other value matches them by sorted
		// position.
		boolean useRealName = (paramStyle == null || paramStyle.equals("1"));
		
		if (!params.isEmpty()) {
			// Methods are keyed by name plus arity, so three argument parameters on path ".../add"
			// look up "add_3".
			Method m = mci.getMethod(methodStr + "_" + params.size());
			if (m == null) {
				throw new RemoteExceptionWrapper(new NoSuchMethodException(methodStr + ", or wrong param number"),Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
			} else {
				req.setMethod(m);
			}
			Class[] argTypes = req.getMethod().getParameterTypes();
			Object[] args = new Object[argTypes.length];
			if (useRealName) {
				String[] realParams = mci.getParamList(m);
				// A null list means the pool holds no parameter names for this method, so named
				// style cannot be used.
				if (realParams == null) {
					throw new RemoteExceptionWrapper(new NoSuchMethodException(methodStr + " wrong param style"),Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				}
				try {
					for (int i=0;i<args.length;i++) {
						String argStr = servletRequest.getParameter(realParams[i]);
						if (argStr == null) {
							throw new RemoteExceptionWrapper(new RuntimeException("lack paramter: " + realParams[i]),Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
						}
						// Each value is parsed as JSON into the declared type, so a String
						// argument must arrive quoted, e.g. "abc" with the quotes; unquoted text
						// fails and is reported as a wrong parameter type.
						args[i] = mapper.readValue(argStr, argTypes[i]);
					}
				} catch (JsonMappingException e) {
					throw new RemoteExceptionWrapper(e ,Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				} catch (JsonParseException e) {
					throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				} catch (IOException e) {
					throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				}
			} else {
				// Positional style: parameter names are sorted with PARAM_ORDER and the i-th name
				// feeds the i-th parameter type.
				Collections.sort(params, RestBinding.PARAM_ORDER);
				int i=0;
				try {
					for (;i<args.length;i++) {
						Class pt = argTypes[i];
						args[i] = mapper.readValue(servletRequest.getParameter(params.get(i)), pt); 
					}
				} catch (JsonMappingException e) {
					throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				} catch (JsonParseException e) {
					throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				} catch (IOException e) {
					throw new RemoteExceptionWrapper(e, Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				}
			}
			req.setArgs(args);
		} else {
			// No argument parameters means a no-argument method, looked up as "<name>_0".
			req.setArgs(null);
			Method m = mci.getMethod(methodStr + "_0");
			if (m == null) {
				throw new RemoteExceptionWrapper(new NoSuchMethodException(methodStr + ", or wrong param number"),Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
			} else {
				req.setMethod(m);
			}
		}
		// Recorded so later stages on this connection can see which method was resolved.
		conn.setAttribute(RestBinding.METHOD, req.getMethod());
		return req;
	}

	@Override
	public void replyResponse(IConnection conn, Response resp)
			throws IOException {
		// The reply is always labelled text/plain, including when it is wrapped in a callback.
		conn.setResponseAttribute("Content-Type", "text/plain");
		
		String reqId = conn.getAttribute("requestId");
		String callback = conn.getAttribute("callback");
		String prettyFormat = conn.getAttribute(RestBinding.PRETTY_FORMAT);
		
		resp.setId(reqId);
		
		String respstr = null;
		// An exception is reduced to its class name and message in RestResultExceptionInfo, the
		// same shape sendRequest parses back from an error body.
		if (resp.getException() != null) {
			RestResultExceptionInfo exceptionInfo = new RestResultExceptionInfo();
			exceptionInfo.messageType = resp.getException().getClass().getName();
			exceptionInfo.message = resp.getException().getMessage();
			respstr = mapper.writeValueAsString(exceptionInfo);
		} else {
			respstr = mapper.writeValueAsString(resp.getResult());
		}
		StringBuilder rt = new StringBuilder();
		// With a callback the body becomes a call: callback cb, id 7 and result {"a":1} give
		// cb("7",{"a":1}); a missing id is written as the text null.
		if (callback != null) {
			rt.append(callback).append("(\"").append(reqId).append("\",");
		}
		if (prettyFormat == null || prettyFormat.equals("false")) {
		rt.append(respstr);
		} else {
			rt.append(respstr);
		}
		if (callback != null) {
			rt.append(");");
		}
		OutputStream out = conn.getOutputStream();
		out.write(rt.toString().getBytes("utf-8"));
		out.close();
	}

	@Override
	public Response sendRequest(Request req) {
		Response rt = new Response();
		IConnection conn = req.getConnection();
		// The default type for failures after connecting; setup failures override it below.
		Response.ExceptionType eType = Response.ExceptionType.ET_CE_INNER_ERROR;
		Method method = req.getMethod();
		ParamList plist = method.getAnnotation(ParamList.class);
		try {
			StringBuilder queryString = new StringBuilder();
			// The query string holds the target as ".t", then the tenant id, then one entry per
			// argument named from @ParamList or by index. Target "svc" with args 1 and "x" and no
			// @ParamList gives ".t=svc&0=1&1=%22x%22&.s=0".
			if (req.getTarget() != null) {
				queryString.append(".t=").append(URLEncoder.encode(req.getTarget(),"UTF-8"));
			}
			String tenantQuery = (String)req.getAttribute(RestBinding.TENANTID_PARAM);
			if (tenantQuery != null) {
				if (queryString.length() > 0) {
					queryString.append("&");
				}
				queryString.append(RestBinding.TENANTID_PARAM).append("=").append(URLEncoder.encode(tenantQuery,"UTF-8"));
			}
			boolean first = true;
			if (req.getArgs() != null) {
				int i=0;
				for (Object o: req.getArgs()) {
					// Adds "&" before every argument except a first one with nothing before it in
					// the query.
					if (!first || queryString.length() > 0) {
						queryString.append("&");
					}
					first = false;
					if (plist != null) {
						queryString.append(plist.value()[i]).append("=");
					} else {
						queryString.append(i).append("=");
					}
					String reqArgstr = mapper.writeValueAsString(o);
					queryString.append(URLEncoder.encode(reqArgstr,"UTF-8"));
					i++;
				}
				if (plist == null) {
					if (queryString.length() > 0) {
						queryString.append("&");
					}
					queryString.append(".s=0");
				}
			}
			conn.connect(method.getName(), queryString.toString());
		} catch(Throwable e) {
			// Any failure while building the query or connecting returns a connection error,
			// closing the connection first.
			eType = Response.ExceptionType.ET_SE_CONNECTION_ERROR;
			rt.setException(e);
			rt.setExceptionType(eType);
			if (conn != null) {
				conn.close();
			}
			return rt;
		}
		try {
			// The whole body is read as UTF-8 text before being parsed into the method's declared
			// return type.
			InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			StringBuilder r = new StringBuilder();
			char[] buf = new char[1024];
			int c = 0;
			while ((c = reader.read(buf)) > 0) {
				r.append(buf, 0, c);
			}
			reader.close();
			String rstr = r.toString();
			rt.setResult(mapper.readValue(rstr,method.getReturnType()));
			return rt;
		} catch (Throwable e) {
			// Socket failures are reported as client connection errors without trying to read an
			// error body.
			if (e instanceof SocketException || e instanceof SocketTimeoutException) {
				rt.setExceptionType(Response.ExceptionType.ET_CE_CONNECTION_ERROR);
				rt.setException(e);
				return rt;
			}
			// Other IO failures try to parse the error stream as RestResultExceptionInfo and
			// rebuild the remote exception; if parsing fails or yields null, the original
			// exception is kept.
			if (e instanceof IOException) {
				try {
					RestResultExceptionInfo ei = mapper.readValue(RestBinding.readAll(conn.getErrorStream()), RestResultExceptionInfo.class);
					if (ei == null) {
						rt.setException(e);
						rt.setExceptionType(eType);
						return rt;
					} else {
						rt.setException(ei.buildException());
						rt.setExceptionType(eType);
						return rt;
					}
				} catch (Throwable e1) {
					rt.setException(e);
					rt.setExceptionType(eType);
					return rt;
				}
			} else {
				rt.setException(e);
				rt.setExceptionType(eType);
				return rt;
			}
		} finally {
			// Runs after every return above, so the connection is closed whether parsing succeeds
			// or fails.
			conn.close();
		}
	}
	
	protected void activate(ComponentContext context) {
		// Registers under the fixed name "jackson"; deactivate removes the same name and instance
		// pair.
		this.register.register("jackson", this);
	}
	
	protected void deactivate(ComponentContext context) {
		this.register.unregister("jackson", this);
	}

}
