/*
 * Reads a JSON-RPC call from an HTTP connection and answers it in the JSON forms the class comment
 * gives. getRequest resolves the interface through the shared method index, parses the call, turns
 * each param into its parameter's Java type and leaves the request id and the chosen method on the
 * connection as attributes. replyResponse later reads the id, and an optional callback attribute,
 * back from the same connection. activate and deactivate add and remove the binding in the remote
 * service register under the protocol "json".
 */
package com.garvanix.common.remote.core.json;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.reflect.PropertyMember;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.RemoteExceptionWrapper;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.core.HttpConnection;
import com.garvanix.common.remote.core.MangleClassInfo;
import com.garvanix.common.remote.core.MangleClassInfoPool;
import com.garvanix.common.remote.core.rest.RestBinding;
import com.garvanix.common.remote.core.rest.RestResultExceptionInfo;
import com.garvanix.ejson.EJsonException;
import com.garvanix.ejson.EJsonManager;
import com.garvanix.ejson.EJsonReader;
import com.garvanix.ejson.IEJsonIOManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.ComponentContext;

/**
 * The JSON-RPC binding of the JavaScript client (server side only): the call is a {@link JSONRequest}
 * <code>{id:"…", method:"…", params:[…]}</code> in the parameter <code>request</code> or else the request body;
 * the method is found by name and number of params, each param read as its parameter type. The reply is
 * <code>{"id":…,"result":…}</code> or <code>{"id":…,"error":{errorType,messageType,message}}</code>, written by
 * {@link EJsonManager}; with the connection attribute <code>callback</code> (the service description) it is
 * <code>callback("requestId",result or error);</code>.
 */
@EasyService(properties = @Property(name = "protocol", value = "json"))
public class JsonBinding implements IBinding {
	/**
	 * Name of the query or form parameter checked first; the request body is read only when it is
	 * absent.
	 */
	public static final String REQUEST_PARAM = "request";
	@ESRef
	IRemoteServiceRegister register;
	/**
	 * Static and shared with the other users of the default pool, so each interface's method index
	 * is built once per class name.
	 */
	static MangleClassInfoPool mangleClassInfoPool = MangleClassInfoPool.getDefault();
	IEJsonIOManager manager = EJsonManager.getDefaultManager();

	public String getProtocol() {
		return "json";
	}

	public Class getInterfaceClass(String className) throws ClassNotFoundException {
		return mangleClassInfoPool.getMangleClassInfo(className).getType();
	}

	public Request getRequest(IConnection conn) throws RemoteExceptionWrapper {
		Request req = new Request();
		MangleClassInfo mci;
		try {
			mci = mangleClassInfoPool.getMangleClassInfo(conn.getInterfaceName());
		} catch (ClassNotFoundException e) {
			throw new RemoteExceptionWrapper(e, Response.ExceptionType.ET_SE_CLASS_NOT_FOUND);
		}
		req.setInterfaceClass(mci.getType());
		req.setConnection(conn);
		HttpServletRequest servletRequest = ((HttpConnection) conn).getRequest();
		JSONRequest jr;
		try {
			String text = servletRequest.getParameter(REQUEST_PARAM);
			if (text == null) {
				String ec = servletRequest.getCharacterEncoding();
				// The body is decoded with the request's declared charset, or UTF-8 when none is
				// declared.
				text = new String(readAll(conn), ec == null ? "UTF-8" : ec);
			}
			jr = (JSONRequest) new EJsonReader(text, manager).read(JSONRequest.class);
			// An empty call or one without a method name is reported as a bad request, like a JSON
			// parse error.
			if (jr == null || jr.getMethod() == null) {
				throw new IOException("no JSON-RPC call in: " + text);
			}
		} catch (IOException e) {
			throw new RemoteExceptionWrapper(e, Response.ExceptionType.ET_SE_BADREQ);
		} catch (EJsonException e) {
			throw new RemoteExceptionWrapper(e, Response.ExceptionType.ET_SE_BADREQ);
		}
		// Set before the method lookup and the param conversion, so replyResponse can still read
		// this id if either of them fails.
		conn.setAttribute("requestId", jr.getId());
		req.setTarget(servletRequest.getParameter(RestBinding.TARGET_PARAM));
		for (Enumeration<String> pns = servletRequest.getParameterNames(); pns.hasMoreElements();) {
			String pn = pns.nextElement();
			// Only parameters whose name starts with a dot are copied onto the request as
			// attributes, under their full name, dot included; for example ".a=1" gives the
			// attribute ".a" with "1".
			if (pn.length() > 0 && pn.charAt(0) == '.') {
				req.setAttribute(pn, servletRequest.getParameter(pn));
			}
		}
		Object[] params = jr.getParams() == null ? new Object[0] : jr.getParams();
		// The key is name_<param count>; for example "find" with two params looks up "find_2".
		// When several methods share a name and a count, the index holds the first of them that
		// MangleClassInfo indexed.
		Method m = mci.getMethod(jr.getMethod() + "_" + params.length);
		if (m == null) {
			throw new RemoteExceptionWrapper(new NoSuchMethodException(jr.getMethod() + ", or wrong param number"),
					Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
		}
		req.setMethod(m);
		Class[] types = m.getParameterTypes();
		Type[] gtypes = m.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		try {
			for (int i = 0; i < args.length; i++) {
				// the params were read untyped: each is read again as its parameter type
				args[i] = new EJsonReader(manager.serialize(params[i]), manager).read(types[i],
						PropertyMember.resolveItemTypes(types[i], gtypes[i]));
				// A JSON null cannot be passed to a primitive parameter, so it is refused here,
				// and like any RuntimeException from the conversion it is reported as a wrong
				// param type.
				if (args[i] == null && types[i].isPrimitive()) {
					throw new IllegalArgumentException("null for " + types[i] + " param " + i);
				}
			}
		} catch (RuntimeException e) {
			throw new RemoteExceptionWrapper(e, Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
		}
		req.setArgs(args);
		// Stored for code that later reads the method from the connection under the same key
		// RestBinding uses.
		conn.setAttribute(RestBinding.METHOD, m);
		return req;
	}

	public void replyResponse(IConnection conn, Response resp) throws IOException {
		String reqId = conn.getAttribute("requestId");
		// Present only if other code put a callback attribute on the connection; its presence
		// alone selects the script reply below.
		String callback = conn.getAttribute("callback");
		resp.setId(reqId);
		Object value = resp.getResult();
		// On an exception the result is replaced by a RestResultExceptionInfo; errorType stays
		// null when the response has no exception type.
		if (resp.getException() != null) {
			RestResultExceptionInfo ei = new RestResultExceptionInfo();
			ei.errorType = resp.getExceptionType() == null ? null : resp.getExceptionType().name();
			ei.messageType = resp.getException().getClass().getName();
			ei.message = resp.getException().getMessage();
			value = ei;
		}
		String json;
		if (callback != null) {
			// as the jackson binding: the callback gets the request id and the result (or the error)
			conn.setResponseAttribute("Content-Type", "text/javascript; charset=UTF-8");
			// For example, the callback cb, request id 7 and result 3 give the text cb(<id as
			// JSON>,<3 as JSON>); written as JavaScript.
			json = callback + "(" + manager.serialize(reqId) + "," + manager.serialize(value) + ");";
		} else {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("id", reqId);
			reply.put(resp.getException() != null ? "error" : "result", value);
			json = manager.serialize(reply);
			conn.setResponseAttribute("Content-Type", "application/json; charset=UTF-8");
		}
		OutputStream out = conn.getOutputStream();
		// The bytes are always UTF-8, matching both content types set above; closing the stream
		// finishes the reply.
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * The JSON binding is the JavaScript client's; Java clients use the others.
	 */
	public Response sendRequest(Request request) {
		throw new UnsupportedOperationException("sendRequest not implemented!");
	}

	/**
	 * Collects the whole request body in memory, 4096 bytes per read.
	 */
	static byte[] readAll(IConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int c; (c = in.read(buf)) > 0;) {
			bos.write(buf, 0, c);
		}
		return bos.toByteArray();
	}

	protected void activate(ComponentContext context) {
		// Makes this binding the one the register holds for the "json" protocol; deactivate
		// removes it again.
		register.register(getProtocol(), this);
	}

	protected void deactivate(ComponentContext context) {
		register.unregister(getProtocol(), this);
	}
}
