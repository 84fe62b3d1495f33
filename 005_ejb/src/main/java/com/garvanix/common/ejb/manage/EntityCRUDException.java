/*
 * Exception for entity CRUD failures that carries a numeric error type, usually one of the
 * negative constants below; the message constructors append it, so message "x" with CASCADE_ERROR
 * becomes "x, errorType=-4".
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.SuperException;

public class EntityCRUDException extends SuperException {

	public static final int GENERAL_ERROR = -3; //普通错误
	public static final int CASCADE_ERROR = -4; //级联错误
	public static final int DEPEDENCY_ERROR = -5; //依赖错误,如有些关系无法解除
	public static final int INNER_BUG_ERROR = -6; //程序自身的BUG导致的错误

	/**
	 * Zero after the no-argument constructor; the (int, Throwable) constructor sets it but leaves
	 * it out of the message.
	 */
	protected int errorType;
	
	public EntityCRUDException() {
		super();
	}

	public EntityCRUDException(int errorType,String message) {
		super(message+", errorType="+errorType);
		this.errorType = errorType;
	}
	
	public EntityCRUDException(int errorType,Throwable t){
		super(t);
		this.errorType = errorType;
	}

	public EntityCRUDException(int errorType,String message, Throwable e) {
		super(message+", errorType="+errorType, e);
		this.errorType = errorType;
	}
	

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	
	
}
