package com.garvanix.common.remote.core.rest;

import com.garvanix.common.reflect.FieldAccesser;

public class RestResultExceptionInfo {
	public String errorType;
	public String messageType;
	public String message;
	public Exception buildException() {
		try {
			Exception e=(Exception) getClass().getClassLoader().loadClass(messageType).newInstance();
			FieldAccesser<Exception, String> detailMessageAccess = new FieldAccesser<Exception, String>(e, "detailMessage");
			detailMessageAccess.set((errorType==null?"":errorType+" ")+message);
			return e;
		} catch (Throwable e) {
			return new RuntimeException(messageType+" "+message+" "+errorType);
		}
		
	}
}
