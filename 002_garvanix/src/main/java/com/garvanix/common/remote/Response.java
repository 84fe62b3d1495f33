package com.garvanix.common.remote;

import java.io.Serializable;

/**
 * The result or the exception of one remote call.
 */
public class Response<R> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Where a call failed: the ET_SE_* ones on the server, the ET_CE_* ones on the client.
	 */
	public enum ExceptionType {
		ET_SE_BADREQ,
		ET_SE_BINDING_NOT_SUPPORT,
		ET_SE_CLASS_NOT_FOUND,
		ET_SE_CONNECTION_ERROR,
		ET_SE_INNER_ERROR,
		ET_SE_METHOD_NORMAL_EXCEPTION,
		ET_SE_METHOD_NOT_FOUND,
		ET_SE_NO_PERMISSION,
		ET_SE_PROTOCOL_NOT_SUPPORT,
		ET_SE_SERVICE_NOT_FOUND,
		ET_SE_WRONG_PARAMTYPE,
		ET_CE_START,
		ET_CE_CONNECTION_ERROR,
		ET_CE_INNER_ERROR,
		ET_CE_SERVER_DOWN
	}

	String id;
	R result;
	Throwable exception;
	ExceptionType exceptionType;

	public Response() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public R getResult() {
		return result;
	}

	public void setResult(R result) {
		this.result = result;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public ExceptionType getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(ExceptionType exceptionType) {
		this.exceptionType = exceptionType;
	}
}
