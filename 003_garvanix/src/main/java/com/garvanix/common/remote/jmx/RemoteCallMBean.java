/*
 * Holds the statistics that RemoteCallLogger fills in and exposes them through getters. It also
 * builds views of the in-progress calls by reading RemoteCallLogger's static maps directly. The
 * getters return the live maps rather than copies, so callers see later updates.
 */
package com.garvanix.common.remote.jmx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteCallMBean {
	/**
	 * 远程调用的每个method被调用的次数
	 */
	protected Map<String, Long> mcallTimes = new HashMap<String, Long>();

	/**
	 * 远程调用的每个method消耗的时间
	 */
	protected Map<String, Long> mcallCosts = new HashMap<String, Long>();

	/**
	 * 远程客户端的调用次数
	 */
	protected Map<String, Long> rCallTimes = new HashMap<String, Long>();


	/**
	 * 没有记录到完成的远程调用的请求数
	 */
	protected AtomicLong notLogRequest = new AtomicLong(0);


	/**
	 * 取得远程服务当前正在执行的线程的栈追踪
	 */
	public String dumpRunningThreadTrace(String threadId) {
		Long id = -1L;
		try {
			// Any parse failure, including a null or non-numeric id, yields an empty string.
			id = Long.parseLong(threadId);
		} catch (Exception e) {
			return "";
		}

		// Only threads with a call still in progress are found here.
		RemoteCallRecord rcr = RemoteCallLogger.threadIdIndex.get(id);
		if(rcr == null)
			return "";

		// The stack is read now, so it shows where the thread currently is, not where the call
		// began.
		StackTraceElement[] traceArray = rcr.callerThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement e : traceArray) {
			sb.append(e).append("\n");
		}

		return sb.toString();
	}

	/**
	 * 取得正在执行的method的线程对象
	 */
	public Map<Long, String> getRunningThreads() {
		Set<RemoteCallRecord> running = RemoteCallLogger.records.keySet();
               Iterator<RemoteCallRecord> riter = running.iterator();
               Map<Long, String> threads = new HashMap<Long, String>();
               while(riter.hasNext()) {
               	RemoteCallRecord rcr = riter.next();
               	// Records on the same thread share one key, so only the last one iterated is kept.
               	threads.put(rcr.callerThread().getId(), rcr.toString());
               }
		return threads;
	}

	/**
	 * 取得每个method调用的次数
	 */
	public Map<String, Long> getMethodCalledTimes() {
		return mcallTimes;
	}

	/**
	 * 取得每个method消耗的时间
	 */
	public Map<String, Long> getMethodCallCosts() {
		return mcallCosts;
	}

	/**
	 * 取得每个客户端访问的次数
	 */
	public Map<String, Long> getRemoteClientCallTimes() {
		return rCallTimes;
	}

	/**
	 * 目前没有能正确记录远程调用的请求数
	 */
	public long getNotLogRequest() {
		return notLogRequest.get();
	}
}
