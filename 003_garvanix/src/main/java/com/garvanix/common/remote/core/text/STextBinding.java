/*
 * Implements the "stext" remote protocol on top of RestBinding. On the server side, replyResponse
 * writes a call result as plain text with one key=value per line. On the client side, sendRequest
 * sends the arguments as a query string and rebuilds the result from such lines. printObjectText
 * walks a value recursively and joins property names with dots; sendRequest reverses this by
 * passing each key to the ClassInfoPool helpers. Unlike the text binding, top-level keys carry no
 * root tag, and a simple top-level value is written bare.
 */
package com.garvanix.common.remote.core.text;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ParamList;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.core.HttpConnection;
import com.garvanix.common.remote.core.rest.RestBinding;
import com.garvanix.common.str.ZStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.osgi.service.component.ComponentContext;

/**
 * 简单TEXT协议实现的服务，输出为每行一个 key=value。
 */
@EasyService(properties = { @Property(name = "protocol", value = "stext") })
public class STextBinding extends RestBinding implements IBinding {
	// Shared reflection pool, used to read properties when printing and to resolve and set them
	// when parsing a reply.
	ClassInfoPool cpl=ClassInfoPool.getDafault();
	public STextBinding() {
	}

	public STextBinding(IRemoteServiceRegister register) {
		super(register);
	}

	@Override
	public String getProtocol() {
		return "stext";
	}
	
	/**
	 * 建立Tag，对于NULL或空的tag采用property表示经典的id=value对象；否则，就用tag.property=value表示子属性
	 */
	static public final String buildTagPrefix(String tag,String property){
		// Example: tag null and property "name" give "name"; tag "user" and property "name" give
		// "user.name".
		return (tag==null || tag.length()==0) ? property : tag+"."+property;
	}
	
	// Simple values end the recursion as tag=value, or as the bare value when the tag is empty.
	// Maps recurse per entry under the map key, collections per element under its simple class
	// name, and other objects per property. A null value writes nothing, so null properties are
	// absent from the output.
	public void printObjectText(Object o,String tag,Writer writer) throws Exception{
		if (o==null) return;
		if (converter.canConvertToSimpleString(o.getClass())){
			// Values are XML-escaped here, and sendRequest undoes this with unescapeXml.
			String v=ZStringUtils.escapeXML(converter.restoreString(o),false);
			if (tag!=null && tag.length()!=0){
				writer.append(tag).append("=").append(v).append("\n");
			} else {
				writer.append(v).append("\n");
			}
			return;
		}
		if (o instanceof Map){
			for (Map.Entry en:((Map<?,?>)o).entrySet()){
				printObjectText(en.getValue(),buildTagPrefix(tag, String.valueOf(en.getKey())),writer);
			}
			return;
		}
		if (o instanceof Collection){
			for (Object i:((Collection)o)){
				// Elements of the same class share one key; for example, two strings in a
				// collection tagged "list" both print as list.String=...
				printObjectText(i,buildTagPrefix(tag, i.getClass().getSimpleName()),writer);
			}
			return;
		}
		ClassInfo<?> ci=cpl.getClassInfo(o.getClass());
		XMLMapping xm=o.getClass().getAnnotation(XMLMapping.class);
		// When the class has an XMLMapping with orderedProperties, only those properties are
		// printed, in that order; otherwise every property ClassInfo reports is printed.
		if (xm!=null && xm.orderedProperties().length>0){
			for (String p:xm.orderedProperties()){
				IMember m=ci.getProperty(p);
				printObjectText(m.getValue(o), buildTagPrefix(tag, m.getName()), writer);
			}
			return;
		}
		for (IMember m:ci.getProperties()){
			printObjectText(m.getValue(o), buildTagPrefix(tag, m.getName()), writer);
		}
	}
	
	
	
	@Override
	public void replyResponse(IConnection conn, Response resp)
			throws IOException {
		// The cast requires an HttpConnection; the reply is written as UTF-8 with a text/html
		// content type.
		HttpServletResponse sr = ((HttpConnection) conn).getResponse();
		sr.setCharacterEncoding("utf-8");
		sr.setContentType("text/html");
		Writer writer = sr.getWriter();
		try {
			// The exception is printed under the ERROR tag; sendRequest looks for an ERROR.message
			// line to recognise this case.
			if (resp.getException() != null)
				printObjectText(resp.getException(), "ERROR", writer);
			else {
				if (resp.getResult() == null) {
					// A null result becomes the literal line null, which sendRequest maps back to
					// a null result.
					writer.append("null");
				} else {
					// A null tag makes top-level keys the bare property names; for example, a
					// result whose id is 5 prints id=5.
					printObjectText(resp.getResult(),null,writer);
				}
			}
		} catch (Exception e) {
			// If printing fails part-way, the error lines are appended after whatever was already
			// written.
			try {
				printObjectText(e, "ERROR", writer);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public Response sendRequest(Request req) {
		Response rt = new Response();
		IConnection conn = req.getConnection();
	    Method method = req.getMethod();
	    
	    Response.ExceptionType eType = Response.ExceptionType.ET_CE_INNER_ERROR;
	    
	    // When the method carries ParamList, its names label the arguments; otherwise each
	    // argument is labelled by its position.
	    ParamList plist=method.getAnnotation(ParamList.class);
		try {
			boolean first = true;
			if (req.getArgs() != null) {
				StringBuilder queryString = new StringBuilder();
				int i = 0;
				for (Object o : req.getArgs()) {
					if (!first) {
						queryString.append("&");
					}
					first = false;
					if (plist!=null){
						// Example: ParamList {"name","age"} with args ("li", 3) gives
						// name=li&age=3; without ParamList the same args give 0=li&1=3.
						queryString.append(plist.value()[i++]).append("=");
					}else{
						queryString.append((i++)).append("=");
					}
					
					queryString.append(URLEncoder.encode(converter.restoreString(o), "UTF-8"));
				}
				// The query is appended to controlParams(req); &.s=0 is added only for positional
				// arguments, and only when there is at least one argument.
				conn.connect(method.getName(), controlParams(req) + queryString + (plist == null && queryString.length() > 0 ? "&.s=0" : ""));
			} else {
				conn.connect(method.getName(), controlParams(req));
			}
		} catch (Throwable e) {
			eType = Response.ExceptionType.ET_SE_CONNECTION_ERROR;
			rt.setException(e);
			rt.setExceptionType( eType );
			return rt;
		}
		
		try {
			
			// The reply stream is decoded as UTF-8 and read one line at a time.
			InputStreamReader reader=new InputStreamReader(replyStream(conn), "UTF-8");
			BufferedReader br=new BufferedReader(reader);
			
			String line=null;
			
			Class rtype=method.getReturnType();
			// Void, or a type the converter handles as a simple string, is read from a single
			// line; any other return type is created with its no-argument constructor and filled
			// property by property.
			boolean simple=rtype==void.class || converter.canConvertToSimpleString(rtype);
			Object returnObj=null;
			if (!simple)
				returnObj=rtype.newInstance();
			
			while ((line=br.readLine())!=null){
				if (line.trim().length()==0) continue;
				// split only at the first '=', values may contain '='
				String[] kv=line.split("=", 2);
				// check exception
				if (kv[0].equals("ERROR.message")){
					// Only the message text is kept, and the rest of the reply is not read.
					rt.setException(new Exception(kv[1]));
					eType = Response.ExceptionType.ET_SE_INNER_ERROR;
					break;
				}
				// This matches the literal line that replyResponse writes for a null result.
				if (line.equals("null")){ // a null result
					returnObj=null;
					break;
				}
				if (simple){ // the whole line is the value
					// A top-level simple result is written without a key, so the whole line is
					// converted rather than kv[1]; if there are several lines, the last non-blank
					// one wins.
					returnObj=rtype==void.class ? null : converter.convertString(rtype, StringEscapeUtils.unescapeXml(line));
					continue;
				}
				String k=kv[0];
				// The key is treated as a dotted property path, such as address.city, and resolved
				// against the declared return type; if no type resolves, the unescaped string is
				// stored as is.
				Class type=cpl.resolveClass(method.getReturnType(), k);
				cpl.updatePropertityOrMapValue(returnObj,k, (type==null)? StringEscapeUtils.unescapeXml(kv[1]) : converter.convertString(type, StringEscapeUtils.unescapeXml(kv[1])));
			}
			// This also runs after an ERROR line breaks the loop, so a partly filled object may be
			// returned alongside the exception.
			rt.setResult(returnObj);
		} catch (Throwable e) {
			rt.setException(e);
			eType = Response.ExceptionType.ET_SE_INNER_ERROR;
		}
		
		// The exception type is attached only when some step has set an exception.
		if( rt.getException() != null ){
			rt.setExceptionType( eType );
		}
		
		return rt;
	}

	@Override
	protected void activate(ComponentContext context) {
		// The binding registers under getProtocol(), i.e. "stext", so that lookups by protocol
		// name reach it.
		register.register(getProtocol(), this);
	}
	
	@Override
	protected void deactivate(ComponentContext context){
		register.unregister(getProtocol(), this);
	}

}
