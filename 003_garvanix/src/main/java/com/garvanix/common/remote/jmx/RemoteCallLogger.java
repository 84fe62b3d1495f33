/*
 * Tracks remote calls that are in progress and adds up per-method and per-client statistics in a
 * shared RemoteCallMBean, which is registered with the JMX server on activate and unregistered on
 * deactivate. logStart puts a record in the in-progress map and indexes it by caller thread id.
 * logEnd logs the record, updates the counters, then removes it from both maps. Both methods do
 * nothing while the injected JMX server is null, and all of this state is static.
 */
package com.garvanix.common.remote.jmx;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.log.ILog;
import com.garvanix.common.management.IJMXServer;

import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.ComponentContext;

@EasyService(noservice = true)
public class RemoteCallLogger {

	@ESRef
	private static ILog log;

	@ESRef
	IEasyServiceManager essrvmanager;

	@ESRef
	private static IJMXServer jmxServer;
	
	protected static RemoteCallMBean rcmBean = new RemoteCallMBean();
	
	protected static ConcurrentHashMap<RemoteCallRecord, Object> records = new ConcurrentHashMap<RemoteCallRecord, Object>();

	/**
	 * Keyed by caller thread id, so a second record started on the same thread replaces the first
	 * one here.
	 */
	protected static ConcurrentHashMap<Long, RemoteCallRecord> threadIdIndex = new ConcurrentHashMap<Long, RemoteCallRecord>();

	protected void activate(ComponentContext context) {
		if (jmxServer != null) {
			jmxServer.wrap2DMBean(rcmBean);
		}
	}

	protected void deactivate(ComponentContext context) {
		if (jmxServer != null) {
			jmxServer.unregisterWrapedDMBean(rcmBean);
		}
	}

	public static void logStart(RemoteCallRecord rcr) {
		if(rcr!=null && jmxServer != null) {
			records.put(rcr, "start");
			threadIdIndex.put(rcr.callerThread().getId(), rcr);
		}
	}
	
	/**
	 * Synchronized because the counters in rcmBean are plain HashMaps updated by get-then-put.
	 */
	public static synchronized void logEnd(RemoteCallRecord rcr) {
		if(rcr!=null && jmxServer != null) {
			log.debug(rcr);
			
			String ifname = rcr.getInterfaceName();
			String mname = rcr.getMethodName();
			
			//统计信息存入jmx缓存
			String key = ifname + "."+mname;
			// Count and cost entries are always written together, so checking mcallTimes is
			// enough; for example, calls costing 3 then 5 leave count 2 and total cost 8.
			if(rcmBean.mcallTimes.containsKey(key)) {
				long tcalled = rcmBean.mcallTimes.get(key).longValue();
				rcmBean.mcallTimes.put(key, ++tcalled);
				long tTotalCost = rcmBean.mcallCosts.get(key).longValue();
				rcmBean.mcallCosts.put(key, tTotalCost + rcr.getCost());
				
			} else {
				rcmBean.mcallTimes.put(key, 1L);
				rcmBean.mcallCosts.put(key, rcr.getCost());
			}
			
			String ip = rcr.getRemoteIP();
			if(rcmBean.rCallTimes.containsKey(ip)) {
				long calledTimes = rcmBean.rCallTimes.get(ip).longValue();
				rcmBean.rCallTimes.put(ip, ++calledTimes);
			} else {
				rcmBean.rCallTimes.put(ip, 1L);
			}
			
			records.remove(rcr);
			// Stores how many records are still in progress once this one is gone.
			rcmBean.notLogRequest.set(records.size());
			threadIdIndex.remove(rcr.callerThread().getId());
			
		}
	}
}
