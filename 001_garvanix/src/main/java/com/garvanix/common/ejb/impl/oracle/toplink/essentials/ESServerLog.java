package com.garvanix.common.ejb.impl.oracle.toplink.essentials;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.log.ILog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.toplink.essentials.logging.AbstractSessionLog;
import oracle.toplink.essentials.logging.SessionLogEntry;

@EasyService(beanFactory=Object.class)
public class ESServerLog extends AbstractSessionLog {
	
	static Map<Integer, Integer> toplinkLogLevel2JLogLevel = new HashMap<Integer, Integer>();
	static{
		toplinkLogLevel2JLogLevel.put(0, Level.ALL.intValue());
		toplinkLogLevel2JLogLevel.put(4, Level.CONFIG.intValue());
		toplinkLogLevel2JLogLevel.put(3, Level.FINE.intValue());
		toplinkLogLevel2JLogLevel.put(2, Level.FINER.intValue());
		toplinkLogLevel2JLogLevel.put(1, Level.FINEST.intValue());
		toplinkLogLevel2JLogLevel.put(5, Level.INFO.intValue());
		toplinkLogLevel2JLogLevel.put(6, Level.WARNING.intValue());
		toplinkLogLevel2JLogLevel.put(8, Level.OFF.intValue());
		toplinkLogLevel2JLogLevel.put(7, Level.SEVERE.intValue());
	}
	
	@ESRef
	ILog log;
	
	
	public void log(SessionLogEntry sessionLogEntry) {
		log.log(toplinkLogLevel2JLogLevel.get(sessionLogEntry.getLevel()).intValue(), sessionLogEntry.getMessage(), sessionLogEntry.getException());
	}

	@Override
	public boolean shouldLog(int level) {
		level = toplinkLogLevel2JLogLevel.get(level);
		if(((Logger)log).getLevel().intValue()<=level){
			return true;
		}
		return false;
	}

}
