package com.garvanix.common.remote.jmx;

import com.garvanix.common.remote.Request;

/**
 * One remote call being served: who asked for which method, on which thread, and how long it took.
 */
public class RemoteCallRecord {
	final String interfaceName;
	final String methodName;
	final String remoteIP;
	final Thread thread;
	final long startTime;
	volatile long endTime = -1;

	public RemoteCallRecord(Request request) {
		interfaceName = request.getInterfaceClass() == null ? null : request.getInterfaceClass().getName();
		methodName = request.getMehtodName();
		remoteIP = request.getConnection() == null ? null : request.getRemoteIp();
		thread = Thread.currentThread();
		startTime = System.currentTimeMillis();
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Thread callerThread() {
		return thread;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	/**
	 * @return milliseconds from the start to the end of the call, or to now while it runs
	 */
	public long getCost() {
		return (endTime < 0 ? System.currentTimeMillis() : endTime) - startTime;
	}

	@Override
	public String toString() {
		return interfaceName + "." + methodName + " from " + remoteIP + " on thread " + thread.getName() + ", "
				+ getCost() + " ms";
	}
}
