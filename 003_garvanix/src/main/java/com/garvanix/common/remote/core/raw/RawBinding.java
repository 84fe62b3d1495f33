/*
 * Serves HTTP calls under the "raw" protocol: parsing is inherited from RestBinding unless a
 * "request" parameter is present, in which case it goes to the binding registered as "json". The
 * content type named by the ".contentType" parameter is stored on the connection in getRequest and
 * read back in replyResponse, so getRequest must run first on the same connection. Stream and
 * byte-array results are written unchanged; any other result becomes a string written as UTF-8.
 * Outbound calls are not supported.
 */
package com.garvanix.common.remote.core.raw;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.RemoteExceptionWrapper;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.core.HttpConnection;
import com.garvanix.common.remote.core.rest.RestBinding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.ComponentContext;

@EasyService(properties = @Property(name="protocol", value="raw"))
public class RawBinding extends RestBinding{
	
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_TYPE_PARAM = ".contentType";

	EasyConverter converter = new EasyConverter();
	
	@Override
	public String getProtocol() {
		return "raw";
	}
	
	@Override
	public Request getRequest(IConnection conn) throws RemoteExceptionWrapper {
		HttpConnection httpConnection = (HttpConnection) conn;
		HttpServletRequest servletRequest = httpConnection.getRequest();
		//查找Content-Type
		String contentType = servletRequest.getParameter(CONTENT_TYPE_PARAM);
		// Stored even when the parameter is absent; replyResponse then falls back to text/html.
		conn.setAttribute(CONTENT_TYPE, contentType);
		if (servletRequest.getParameter("request")!=null) {//如果request参数不为空，则表示以JSON方式进行调用
			IBinding binding = register.lookupBinding("json");
			return binding.getRequest(conn);
		}
		return super.getRequest(conn);
	}

	@Override
	public void replyResponse(IConnection conn, Response resp)
			throws IOException {
		String contentType = conn.getAttribute(CONTENT_TYPE);
		if (contentType == null) {
			contentType = "text/html";
		}
		conn.setResponseAttribute(CONTENT_TYPE, contentType);
		OutputStream out = conn.getOutputStream();
		if (resp.getException() != null) { //如果是异常，则抛出IOException
			throw new IOException(resp.getException().getMessage(), resp.getException());
		}
		Object result = resp.getResult();
		// The finally block closes the output stream on every path inside this try, including the
		// two early returns below.
		try{
			if (result instanceof InputStream) { //如果返回值是InputStream，则直接复制到输出流
				InputStream in = (InputStream) result;
				byte[] buf = new byte[1024];
				int c = 0;
				while ((c = in.read(buf)) > 0) {
					out.write(buf, 0, c);
				}
				in.close();
				return;
			}
			if (result instanceof byte[]) { //如果返回值是byte[]，则直接写到输出流
				out.write((byte[])result);
				return;
			}
			// Any other result type is rendered to a string by the converter and sent as UTF-8
			// bytes.
			String resultStr =  converter.restoreString(result);
			out.write(resultStr.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			out.close();
		}
	}
	
	protected void activate(ComponentContext context) {
		// Registers under the name returned by getProtocol so register lookups find this binding;
		// deactivate removes the same name and instance pair.
		this.register.register(this.getProtocol(), this);
	}
	
	protected void deactivate(ComponentContext context) {
		this.register.unregister(this.getProtocol(), this);
	}

	@Override
	public Response sendRequest(Request req) {
		throw new UnsupportedOperationException("sendRequest not implemented!");
	}
	
}
