/*
 * Parses and builds service addresses that join a service protocol and a binding protocol to a
 * transport URL, and pulls the interface name out of the path. toString rebuilds the es: form from
 * the three stored parts.
 */
package com.garvanix.common.remote;

import java.io.Serializable;
import java.net.MalformedURLException;

/**
 * The address of a remote service:
 * <code>es:&lt;service&gt;-&lt;binding&gt;-&lt;transport&gt;://host[:port]/easyservice/&lt;interface&gt;</code>,
 * e.g. <code>es:ws-hessian-http://localhost:8186/easyservice/com.x.IEcho</code>.
 */
public class ServiceURL implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String SCHEME = "es:";
	public static final String SERVICE_PATH = "/easyservice/";

	String serviceProtocol;
	String bindingProtocol;
	String transportProtocol;
	/** the URL the transport connects to: transport://host[:port]/easyservice/iface */
	String transportUrl;

	public ServiceURL(String url) throws MalformedURLException {
		if (url == null || !url.startsWith(SCHEME)) {
			throw new MalformedURLException("not an EasyService URL: " + url);
		}
		int sep = url.indexOf("://");
		if (sep < 0) {
			throw new MalformedURLException("not an EasyService URL: " + url);
		}
		String[] ps = url.substring(SCHEME.length(), sep).split("-");
		// Any protocol name containing '-' yields more than three parts and is rejected.
		if (ps.length != 3) {
			throw new MalformedURLException("expected es:<service>-<binding>-<transport>:// in " + url);
		}
		serviceProtocol = ps[0];
		bindingProtocol = ps[1];
		transportProtocol = ps[2];
		transportUrl = transportProtocol + url.substring(sep);
	}

	/**
	 * @param serviceProtocol e.g. ws
	 * @param bindingProtocol e.g. hessian, rest, jackson
	 * @param transportUrl e.g. http://host:port/easyservice/com.x.IEcho
	 */
	public ServiceURL(String serviceProtocol, String bindingProtocol, String transportUrl) {
		this.serviceProtocol = serviceProtocol;
		this.bindingProtocol = bindingProtocol;
		this.transportUrl = transportUrl;
		int sep = transportUrl.indexOf("://");
		// Without "://" in transportUrl, http is assumed. A null transportUrl throws a
		// NullPointerException here.
		this.transportProtocol = sep > 0 ? transportUrl.substring(0, sep) : "http";
	}

	public String getServiceProtocol() {
		return serviceProtocol;
	}

	public String getBindingProtocol() {
		return bindingProtocol;
	}

	public String getTransportProtocol() {
		return transportProtocol;
	}

	public String getTransportUrl() {
		return transportUrl;
	}

	/**
	 * @return the interface name: the path after /easyservice/ up to the next '/' or '?'
	 */
	public String getInterfaceName() {
		// Null when the path has no /easyservice/ segment.
		int p = transportUrl.indexOf(SERVICE_PATH);
		if (p < 0) {
			return null;
		}
		String rest = transportUrl.substring(p + SERVICE_PATH.length());
		int end = rest.length();
		for (int i = 0; i < rest.length(); i++) {
			char c = rest.charAt(i);
			if (c == '/' || c == '?') {
				end = i;
				break;
			}
		}
		return rest.substring(0, end);
	}

	@Override
	public String toString() {
		// When transportUrl starts with the transport protocol, this reproduces the string the
		// first constructor parsed.
		return SCHEME + serviceProtocol + "-" + bindingProtocol + "-" + transportUrl;
	}
}
