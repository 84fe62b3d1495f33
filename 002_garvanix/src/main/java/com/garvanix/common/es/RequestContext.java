package com.garvanix.common.es;

/**
 * The request of the current thread; set by the HTTP adaptors and the remote listener.
 */
public class RequestContext {
	private static final ThreadLocal<IRequest> current = new ThreadLocal<IRequest>();

	public static IRequest getRequest() {
		return current.get();
	}

	public static void setRequest(IRequest request) {
		if (request == null) {
			current.remove();
		} else {
			current.set(request);
		}
	}
}
