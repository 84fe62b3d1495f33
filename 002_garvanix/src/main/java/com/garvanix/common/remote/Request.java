/*
 * Describes one remote call: the interface class, the Method invoked, its arguments, the target
 * name and the connection it arrived on. As an IRequest it sends attribute, address and locale
 * queries to the connection. It sends URI and user-agent queries to the HTTP-level request taken
 * from RequestContext at construction.
 */
package com.garvanix.common.remote;

import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;

public class Request<T> implements IRequest{

    public Request(Class<T> interfacClass, IConnection connection, Method method, Object[] args, String target) {
        this.interfacClass = interfacClass;
        this.connection = connection;
        this.method = method;
        this.args = args;
        this.target = target;
        // Taken from RequestContext when the object is built. The no-arg constructor leaves it
        // unset until setHttpRequest is called.
        this.httpRequest=RequestContext.getRequest();
    }

    public Request() {

    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection conn) {
        this.connection = conn;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Class<T> getInterfaceClass() {
        return interfacClass;
    }

    public void setInterfaceClass(Class<T> interfacClass) {
        this.interfacClass = interfacClass;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    Class<T> interfacClass;
    long beanId;
    IConnection connection;
    Method method;
    Object[] args;
    String target;
    IRequest httpRequest;

	/**
	 * Attributes are stored in the connection's request scope, so with no connection set, this and
	 * setAttribute throw NullPointerException.
	 */
	public Object getAttribute(String name) {
		return connection.getRequestAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return null;
	}

	public String getId() {
		return null;
	}

	public String getLocalIp() {
		return connection.getLocalIp();
	}

	public Locale getLocale() {
		return connection.getLocale();
	}

	public String getRemoteIp() {
		return connection.getRemoteIp();
	}

	/**
	 * Release goes only to the captured HTTP request, and nothing happens when there is none.
	 */
	public void release() {
		if(httpRequest!=null){
			httpRequest.release();
		}

	}

	public void removeAttribute(String name) {

	}

	/**
	 * Returns null instead of failing when no Method has been set.
	 */
	public String getMehtodName() {
		return method==null?null:method.getName();
	}

	public void setAttribute(String name, Object value) {
		connection.setRequestAttribute(name,value);
	}

	public String getRequestURI() {
		// Null when there is no HTTP request, for example after the no-arg constructor.
		return httpRequest!=null?httpRequest.getRequestURI():null;
	}

	public String getUserAgent() {
		return httpRequest!=null?httpRequest.getUserAgent():null;
	}

	public IRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(IRequest httpRequest) {
		this.httpRequest = httpRequest;
	}
}
