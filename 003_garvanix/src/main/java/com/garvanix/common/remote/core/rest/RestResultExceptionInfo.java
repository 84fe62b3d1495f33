/*
 * Carries a remote exception's class name and message as XML, and rebuilds an Exception from them.
 */
package com.garvanix.common.remote.core.rest;

import com.garvanix.common.reflect.FieldAccesser;

public class RestResultExceptionInfo {
	public String errorType;
	public String messageType;
	public String message;
	public Exception buildException() {
		try {
			// Needs a no-argument constructor; any failure returns a RuntimeException holding all
			// three fields.
			Exception e=getClass().getClassLoader().loadClass(messageType).asSubclass(Exception.class).newInstance();
			FieldAccesser<Exception, String> detailMessageAccess = new FieldAccesser<Exception, String>(e, "detailMessage");
			detailMessageAccess.set((errorType==null?"":errorType+" ")+message);
			return e;
		} catch (Throwable e) {
			return new RuntimeException(messageType+" "+message+" "+errorType);
		}
		
	}
}
