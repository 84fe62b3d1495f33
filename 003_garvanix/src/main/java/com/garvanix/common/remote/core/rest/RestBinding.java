/*
 * Carries remote calls as HTTP query parameters and XML bodies, and is registered in the service
 * register as the "rest" binding. On the server, getRequest picks the method from the last path
 * segment and the count of parameters that do not start with '.', then converts each argument from
 * a simple string or parses it as XML. It stores the method on the connection under METHOD so that
 * replyResponse can map the result by the declared return type. On the client, sendRequest encodes
 * the target, tenant id and arguments into a query string, connects, and parses the XML reply or
 * the XML error body. activate and deactivate add this instance to the register and remove it
 * again.
 */
package com.garvanix.common.remote.core.rest;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ParamList;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.reflect.EasyConverter;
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
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.XMLMappingInfo;
import com.garvanix.common.xml.XMLParseException;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;
import com.garvanix.common.xml.impl.XMLClassUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.osgi.service.component.ComponentContext;

@EasyService(properties = @Property(name = "protocol", value = "rest"))
public class RestBinding implements IBinding {
	/**
	 * Static, so every instance shares it; it resolves the connection's interface name to a type,
	 * to methods keyed by name and arity, and to declared parameter names.
	 */
	protected static MangleClassInfoPool mangleClassInfoPool = MangleClassInfoPool
			.getDefault();
	protected EasyConverter converter = new EasyConverter();
	@ESRef
	protected IRemoteServiceRegister register;

	/**
	 * Used for every XML parse and export in this class; setXtf replaces it for later calls.
	 */
	protected IEasyObjectXMLTransformer xtf = new EasyObjectXMLTransformerImpl();

	public IEasyObjectXMLTransformer getXtf() {
		return xtf;
	}

	public void setXtf(IEasyObjectXMLTransformer xtf) {
		this.xtf = xtf;
	}

	public RestBinding() {
		super();
	}

	public RestBinding(IRemoteServiceRegister register) {
		super();
		this.register = register;
	}

	@Override
	public Class getInterfaceClass(String clazzStr)
			throws ClassNotFoundException {
		MangleClassInfo mci = mangleClassInfoPool.getMangleClassInfo(clazzStr);
		return mci.getType();
	}

	public String getProtocol() {
		return "rest";
	}

	/**
	 * These are request parameter names; getRequest copies the ones that start with '.' into
	 * request attributes, and replyResponse reads the callback and response-style values back from
	 * the connection.
	 */
	public static String JS_BACK = ".jscb";
	public static String PARAM_STYLE = ".s";
	public static String CUSTOM_RESPONSE = ".c";
	public static String PRETTY_FORMAT = ".p";
	public static String ES_P_HEADER = ".pf=es:ws-rest-http";
	/**
	 * The static block fills this with the URL-encoded form of ES_P_HEADER; it stays null only if
	 * that encoding throws.
	 */
	public static String ES_P_HEADER_ENCODED = null;

	static {
		try {
			ES_P_HEADER_ENCODED = URLEncoder.encode(ES_P_HEADER, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public static String TARGET_PARAM = ".t";
	public static String TENANTID_PARAM = ".tenantId";
	public static String METHOD = "_method_";

	/**
	 * The order of a positional-style call's parameter names: numbers by their value, then other names as text.
	 */
	static final Comparator<String> PARAM_ORDER = new Comparator<String>() {
		public int compare(String a, String b) {
			boolean na = a.matches("\\d+"), nb = b.matches("\\d+");
			if (na != nb) {
				return na ? -1 : 1;
			}
			// For example, "2" sorts before "10" because their lengths are 1 and 2, "10" sorts
			// before "11" as text at equal length, and "a" comes after every number.
			return na && a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
		}
	};
	/**
	 * Only servlet connections work, because conn is cast to HttpConnection. A missing interface
	 * or a missing method of the given arity throws METHOD_NOT_FOUND, and a missing or
	 * unconvertible argument throws WRONG_PARAMTYPE.
	 */
	@Override
	public Request getRequest(IConnection conn) throws RemoteExceptionWrapper {
		Request req = new Request();

		HttpConnection httpConnection = (HttpConnection) conn;
		HttpServletRequest servletRequest = httpConnection.getRequest();

		String clz = conn.getInterfaceName();
		MangleClassInfo mci = null;
		try {
			mci = mangleClassInfoPool.getMangleClassInfo(clz);
		} catch (ClassNotFoundException e) {
			throw new RemoteExceptionWrapper(e,
					Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
		}
		req.setInterfaceClass(mci.getType());

		String pathInfo = conn.getPathInfo();
		// Takes the text after the last '/', so "/svc/getUser" gives "getUser"; when there is no
		// '/', lastIndexOf returns -1 and the whole path is used.
		String methodStr = pathInfo.substring(pathInfo.lastIndexOf('/') + 1);

		String ec = servletRequest.getCharacterEncoding();
		// This runs before the first getParameter call, because a servlet container fixes the
		// parameter encoding once it parses the parameters; an encoding the client declared is
		// left as it is.
		if (ec == null) {
			try {
				servletRequest.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		req.setTarget(servletRequest.getParameter(TARGET_PARAM));
		conn.setAttribute(JS_BACK, servletRequest.getParameter(JS_BACK));
		conn.setAttribute(CUSTOM_RESPONSE,
				servletRequest.getParameter(CUSTOM_RESPONSE));
		conn.setAttribute(PRETTY_FORMAT,
				servletRequest.getParameter(PRETTY_FORMAT));
		String paramStyle = servletRequest.getParameter(PARAM_STYLE);

		Enumeration<String> pns = servletRequest.getParameterNames();

		req.setConnection(conn);
		// names starting with '.' are control attributes, the rest are method arguments
		List<String> params = new ArrayList<String>();
		while (pns.hasMoreElements()) {
			String pn = pns.nextElement();
			if (pn.charAt(0) != '.') {
				params.add(pn);
			} else {
				req.setAttribute(pn, servletRequest.getParameter(pn));
			}
		}
		Method m;
		// Named style applies when .s is absent or "1"; any other value, such as the "0" that
		// sendRequest sends, selects positional style.
		boolean useRealName = paramStyle == null || paramStyle.equals("1");
		if (!params.isEmpty()) {
			// The lookup key is the name plus "_" plus the argument count, so getUser called with
			// id and name looks up "getUser_2"; overloads are told apart only by how many
			// arguments they take.
			m = mci.getMethod(methodStr + "_" + params.size());
			if (m == null) {
				throw new RemoteExceptionWrapper(
						new NoSuchMethodException(methodStr
								+ ", or wrong param number"),
						Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
			}
			req.setMethod(m);
			Class[] argTypes = req.getMethod().getParameterTypes();
			Annotation[][] argAnnos = req.getMethod().getParameterAnnotations();
			Type[] argGenericTypes = req.getMethod().getGenericParameterTypes();
			Object[] args = new Object[argTypes.length];

			if (useRealName) {
				// A null list rejects the named style with WRONG_PARAMTYPE before any argument is
				// read.
				String[] realParams = mci.getParamList(m);
				if (realParams == null) {
					throw new RemoteExceptionWrapper(
							new NoSuchMethodException(methodStr
									+ " wrong param style"),
							Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				}
				try {
				for (int i = 0; i < args.length; i++) {
					// Each argument is read by its declared name, so parameters with other names
					// still count toward the arity but supply no value.
					String argStr = servletRequest.getParameter(realParams[i]);
					if (argStr == null) {
						throw new RemoteExceptionWrapper(
								new RuntimeException("lack paramter: "
										+ realParams[i]),
								Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
					}
					
						// Types that EasyConverter accepts as simple strings are converted
						// directly; any other type is parsed as XML, using mapping info built from
						// the parameter's class, generic type and annotations.
						if (converter.canConvertToSimpleString(argTypes[i])) {
							args[i] = converter.convertString(argTypes[i],
									argStr);
						} else {
							XMLMappingInfo xmi = new XMLMappingInfo();
							XMLClassUtil.initXMLInfo(xmi, argTypes[i],
									argGenericTypes[i], argAnnos[i]);
							args[i] = xtf.parse(argStr, argTypes[i], xmi);
						}
					} 
				
				}
				catch (ConvertException e) {
					throw new RemoteExceptionWrapper(e,
							Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				} catch (XMLParseException e) {
					throw new RemoteExceptionWrapper(e,
							Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				}

				}else {
				// positional style: arguments are taken in sorted parameter-name order, numbers by their value
				Collections.sort(params, PARAM_ORDER);
				int i = 0;
				try {
					for (i = 0; i < args.length; i++) {
						Class pt = argTypes[i];
						Type gpt = argGenericTypes[i];

						if (converter.canConvertToSimpleString(pt)) {
							// The i-th argument comes from the i-th sorted name, so parameters
							// "0", "1" and "2" fill arguments 0, 1 and 2 in that order.
							args[i] = converter.convertString(argTypes[i],
									servletRequest.getParameter(params.get(i)));
						} else {
							XMLMappingInfo xmi = new XMLMappingInfo();
							XMLClassUtil.initXMLInfo(xmi, argTypes[i], gpt,
									argAnnos[i]);
							args[i] = xtf.parse(servletRequest.getParameter(params
									.get(i)), argTypes[i], xmi);
						}
					}
				} catch (ConvertException e) {
					throw new RemoteExceptionWrapper(e,
							Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				} catch (XMLParseException e) {
					throw new RemoteExceptionWrapper(e,
							Response.ExceptionType.ET_SE_WRONG_PARAMTYPE);
				}

			}
			req.setArgs(args);
		} else {
			// With no argument parameters the method must be registered under the name plus "_0".
			req.setArgs(null);
			m = mci.getMethod(methodStr + "_0");
			if (m == null) {
				throw new RemoteExceptionWrapper(
						new NoSuchMethodException(methodStr
								+ ", or wrong param number"),
						Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
			}
			req.setMethod(m);
		}
		
		// replyResponse reads this back to build the XML mapping from the method's return type and
		// annotations.
		conn.setAttribute(METHOD, req.getMethod());

		return req;
	}

	/**
	 * Both are looked up from the register on first use and then cached on this instance.
	 */
	protected IBinding jsonBinding;
	protected IBinding jacksonBinding;

	/**
	 * A .c value of "jackson" hands the reply to the jackson binding, and any other value except
	 * "xml" hands it to the json binding; when .c is absent or "xml", the reply is written here as
	 * XML.
	 */
	@Override
	public void replyResponse(IConnection conn, Response resp)
			throws IOException {

		String jscallBack = conn.getAttribute(JS_BACK);
		// A callback that fails isCallbackName is dropped, and the reply is then plain XML.
		if (jscallBack != null && !isCallbackName(jscallBack)) {
			jscallBack = null;
		}
		String responseType = conn.getAttribute(CUSTOM_RESPONSE);

		if (responseType != null && !responseType.equals("xml")) {
			if (responseType.equals("jackson")) {
				if (jacksonBinding == null) {
					jacksonBinding = register.lookupBinding("jackson");
				}
				jacksonBinding.replyResponse(conn, resp);
			} else {
				if (jsonBinding == null) {
					jsonBinding = register.lookupBinding("json");
				}
				jsonBinding.replyResponse(conn, resp);
			}
			return;
		} else {
			conn.setResponseAttribute("Content-Type", jscallBack == null ? "text/xml"
					: "text/javascript");

			String xml = null;
			Writer writer = new OutputStreamWriter(conn.getOutputStream(),
					"utf-8");
			// The exception's class name and message are exported under the root "Error".
			// sendRequest parses the client's error body back into RestResultExceptionInfo, and
			// buildException then recreates the exception.
			if (resp.getException() != null) {
				RestResultExceptionInfo exceptionInfo = new RestResultExceptionInfo();
				exceptionInfo.messageType = resp.getException().getClass()
						.getName();
				exceptionInfo.message = resp.getException().getMessage();
				xml = xtf.export(exceptionInfo, "Error", "utf-8");
			} else if (resp.getResult() != null) {
				Object rt = resp.getResult();

				Method m=conn.getAttribute(METHOD);
				XMLMappingInfo xmi=new XMLMappingInfo();
				// Mapping info is built from the runtime class, the generic return type and the
				// method annotations, then completed from the declared return type.
				XMLClassUtil.initXMLInfo(xmi, rt.getClass(),  m.getGenericReturnType(),  m.getAnnotations());
				XMLClassUtil.initXMLInfo(m.getReturnType(), null, xmi);
				xml=xtf.export(rt, null, xmi, "UTF-8", true);
			}else{
				// This marker means a null result; sendRequest turns it back into null.
				xml="<keyword.null/>";
			}
			if (jscallBack == null) {
				writer.write(xml);
			} else {
				// The XML is escaped as a JavaScript string so that its quotes and line breaks
				// stay inside the literal passed to the callback.
				xml = StringEscapeUtils.escapeJavaScript(xml);
				writer.write("{");
				writer.write(jscallBack);
				writer.write("(\"");
				writer.write(xml);
				writer.write("\");");
				writer.write("}");
			}
			// Closing the writer flushes the XML to the connection's output stream.
			writer.close();
		}
	}

	/**
	 * Never throws: the returned Response carries either the result or an exception together with
	 * its type.
	 */
	@Override
	public Response sendRequest(Request req) {
		Response rt = new Response();

		IConnection conn = req.getConnection();

		Response.ExceptionType eType = Response.ExceptionType.ET_CE_INNER_ERROR;
		Method method = req.getMethod();
		ParamList plist = method.getAnnotation(ParamList.class);
		try {
			StringBuilder queryString = new StringBuilder();
			if (req.getTarget() != null) {
				// For example, target "a b", tenant "t1", no ParamList and two simple arguments
				// that restore as "5" and "x" give ".t=a+b&.tenantId=t1&0=5&1=x&.s=0".
				queryString.append(".t=").append(URLEncoder.encode(req.getTarget(), "UTF-8"));
			}
			String tenantQuery = (String)req.getAttribute(TENANTID_PARAM);
			if (tenantQuery != null) {
				if (queryString.length() > 0) {
					queryString.append("&");
				}
				queryString.append(TENANTID_PARAM).append("=").append(URLEncoder.encode(tenantQuery, "UTF-8"));
			}
			boolean first=true;
			if (req.getArgs() != null) {
				int i = 0;
				Class[] argTypes = req.getMethod().getParameterTypes();
				Annotation[][] argAnnos = req.getMethod().getParameterAnnotations();
				Type[] argGenericTypes = req.getMethod().getGenericParameterTypes();
				for (Object o : req.getArgs()) {
					// An '&' precedes every argument except a first argument that has nothing
					// before it.
					if(!first||queryString.length()>0){
						queryString.append("&");
					}
					first=false;
					// With ParamList the server finds arguments by name in named style; without it
					// the names are indexes, and ".s=0" makes the server sort them with
					// PARAM_ORDER.
					if (plist != null) {
						queryString.append(plist.value()[i]).append("=");
					} else {
						queryString.append(i).append("=");
					}

					Class pt = argTypes[i];
					Type gpt = argGenericTypes[i];
					String reqArgstr=null;
					if (converter.canConvertToSimpleString(pt)) {
						reqArgstr = converter.restoreString(o);
					} else {
						XMLMappingInfo xmi = new XMLMappingInfo();
						XMLClassUtil.initXMLInfo(xmi, argTypes[i], gpt,
								argAnnos[i]);
						XMLClassUtil.initXMLInfo(argTypes[i], null, xmi);
						reqArgstr = xtf.export(o, null, xmi, "UTF-8", true);
					}
					
					queryString.append(URLEncoder.encode(reqArgstr,"UTF-8"));
					i++;
				}
				if (plist == null) {
					if(queryString.length()>0){
						queryString.append("&");
					}
					queryString.append(".s=0");
				}
			}
			conn.connect(method.getName(), queryString.toString());
		} catch (Throwable e) {
			eType = Response.ExceptionType.ET_SE_CONNECTION_ERROR;
			rt.setException(e);
			rt.setExceptionType(eType);
			if (conn != null) {
				conn.close();
			}
			return rt;
		}
		try {
			InputStreamReader reader = new InputStreamReader(
					conn.getInputStream(), "UTF-8");
			StringBuilder r = new StringBuilder();
			char[] buf = new char[1024];
			int c = 0;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((c = reader.read(buf)) > 0) {
				r.append(buf, 0, c);
			}
			reader.close();
			String rstr = r.toString();
			if("<keyword.null/>".equals(rstr)){
				rt.setResult(null);
			}else{
				XMLMappingInfo xmi=new XMLMappingInfo();
				// The reply is parsed with mapping info built from the called method itself,
				// treated as a PropertyMember.
				XMLClassUtil.initXMLInfo(new PropertyMember(method.getDeclaringClass(), method.getName(), method,null) , null, xmi);
				rt.setResult(xtf.parse(rstr, method.getReturnType(), xmi));
			}
		} catch (Throwable e) {
			// Socket errors become a client connection error; any other IOException is treated as
			// an error reply whose body is read from the error stream.
			if (e instanceof SocketException
					|| e instanceof SocketTimeoutException) {
				rt.setExceptionType(Response.ExceptionType.ET_CE_CONNECTION_ERROR);
				rt.setException(e);
			} else if (e instanceof IOException) {
				// the server reports errors as an XML body on the error stream
				try {
					RestResultExceptionInfo ei = xtf.parse(readAll(conn.getErrorStream()), RestResultExceptionInfo.class);
					rt.setException(ei.buildException());
					rt.setExceptionType(eType);
				} catch (Throwable e1) {
					// If the error body cannot be read or parsed, the original exception is kept.
					rt.setException(e);
					rt.setExceptionType(eType);
				}
			} else {
				rt.setException(e);
				rt.setExceptionType(eType);
			}
		} finally {
			// The connection is closed on every path after a successful connect.
			conn.close();
		}
		return rt;
	}

	/**
	 * @return the URL-encoded target and tenant id parameters of a client request, each followed by '&amp;'; "" without them
	 */
	protected String controlParams(Request req) throws UnsupportedEncodingException {
		// For example, target "a" with no tenant id gives ".t=a&".
		StringBuilder sb = new StringBuilder();
		if (req.getTarget() != null) {
			sb.append(TARGET_PARAM).append('=').append(URLEncoder.encode(req.getTarget(), "UTF-8")).append('&');
		}
		String tenantId = (String) req.getAttribute(TENANTID_PARAM);
		if (tenantId != null) {
			sb.append(TENANTID_PARAM).append('=').append(URLEncoder.encode(tenantId, "UTF-8")).append('&');
		}
		return sb.toString();
	}

	/**
	 * @return the reply body of a client call; after an error status (4xx/5xx) the error body
	 */
	protected static InputStream replyStream(IConnection conn) throws IOException {
		// If the input stream fails, the error stream is returned instead; the original exception
		// is rethrown when there is no error stream.
		try {
			return conn.getInputStream();
		} catch (IOException e) {
			InputStream err = conn.getErrorStream();
			if (err == null) {
				throw e;
			}
			return err;
		}
	}

	/**
	 * Accepts dotted Java identifiers such as "app.cb" or "$x". A name fails when it is empty,
	 * starts or ends with a dot, has two dots in a row, or has a character that cannot appear in
	 * an identifier; for "a." the walk ends with start true, so it returns false.
	 */
	private static boolean isCallbackName(String name) {
		boolean start = true;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (ch == '.') {
				if (start) {
					return false;
				}
				start = true;
			} else if (Character.isIdentifierIgnorable(ch)
					|| !(start ? Character.isJavaIdentifierStart(ch) : Character.isJavaIdentifierPart(ch))) {
				return false;
			} else {
				start = false;
			}
		}
		return !start;
	}

	/**
	 * Decodes the whole stream as UTF-8 and closes it.
	 */
	public static String readAll(InputStream in) throws IOException {
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuilder r = new StringBuilder();
		char[] buf = new char[1024];
		int c = 0;
		while ((c = reader.read(buf)) > 0) {
			r.append(buf, 0, c);
		}
		reader.close();
		return r.toString();
	}

	protected void activate(ComponentContext context) {
		register.register("rest", this);
	}

	protected void deactivate(ComponentContext context) {
		register.unregister("rest", this);
	}

}
