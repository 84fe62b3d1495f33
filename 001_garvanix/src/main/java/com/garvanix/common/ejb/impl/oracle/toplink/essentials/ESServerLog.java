/*
 * Sends TopLink session logging to the injected ILog, translating TopLink level numbers into
 * java.util.logging level values.
 */
package com.garvanix.common.ejb.impl.oracle.toplink.essentials;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.log.ILog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.toplink.essentials.logging.AbstractSessionLog;
import oracle.toplink.essentials.logging.SessionLog;
import oracle.toplink.essentials.logging.SessionLogEntry;

@EasyService(beanFactory=Object.class)
public class ESServerLog extends AbstractSessionLog {
	
	/**
	 * Keyed by TopLink SessionLog constant. A level outside these nine keys yields null, and
	 * unboxing it fails, so only these levels work.
	 */
	static Map<Integer, Integer> toplinkLogLevel2JLogLevel = new HashMap<Integer, Integer>();
	static{
		toplinkLogLevel2JLogLevel.put(SessionLog.ALL, Level.ALL.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.CONFIG, Level.CONFIG.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.FINE, Level.FINE.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.FINER, Level.FINER.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.FINEST, Level.FINEST.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.INFO, Level.INFO.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.WARNING, Level.WARNING.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.OFF, Level.OFF.intValue());
		toplinkLogLevel2JLogLevel.put(SessionLog.SEVERE, Level.SEVERE.intValue());
	}
	
	@ESRef
	ILog log;
	
	
	public void log(SessionLogEntry sessionLogEntry) {
		// The mapped value, e.g. 900 for WARNING, goes to ILog.log with the message and any
		// exception.
		log.log(toplinkLogLevel2JLogLevel.get(sessionLogEntry.getLevel()).intValue(), sessionLogEntry.getMessage(), sessionLogEntry.getException());
	}

	@Override
	public boolean shouldLog(int level) {
		level = toplinkLogLevel2JLogLevel.get(level);
		// The injected ILog must be a java.util.logging.Logger with a level set. For example, a
		// logger at INFO (800) accepts WARNING (900) but rejects FINE (500).
		if(((Logger)log).getLevel().intValue()<=level){
			return true;
		}
		return false;
	}

}
