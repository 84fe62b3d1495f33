/*
 * Synchronous logger that sends each record at or above its MessageLevel to every registered
 * target, catching and printing each target's failure. It keeps its own MessageLevel and the
 * inherited JDK level in step in both directions, and turns JDK LogRecords into MessageLevel
 * calls.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogImp extends AbstractLog{

	protected MessageLevel level = null;
	public LogImp(MessageLevel level) {
		this.level = level;
		super.setLevel(ml2jl.get(level));
	}
	public LogImp() {
		this(MessageLevel.info);
	}
	public void setLevel(MessageLevel level) {
		this.level = level;
		super.setLevel(ml2jl.get(level));
	}
	protected List<ILogTarget> logTargets = new ArrayList<ILogTarget>();

	public boolean isEnabled(MessageLevel l) {
		if(l.compareTo(level)>=0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A Throwable passed as the message is saved with its message text and itself as the
	 * exception, replacing arg1.
	 */
	public void log(MessageLevel l, Object arg0, Throwable arg1) {
		if(l.compareTo(level)>=0){
			for(ILogTarget lt:logTargets){
				try{
					if(arg0 instanceof Throwable){
						Throwable e=(Throwable) arg0;
						lt.save(l, e.getMessage(), e);
					}else{
						lt.save(l, arg0, arg1);
					}
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}
	}
	 
	public void addTarget(ILogTarget target){
		logTargets.add(target);
	}
	
	public void addTargets(List<ILogTarget> targets){
		logTargets.addAll(targets);
	}

	@Override
	public void log(LogRecord record) {
		log(jl2ml.get(record.getLevel()),record.getMessage(),record.getThrown());
	}
	
	@Override
	public void setLevel(Level newLevel) throws SecurityException {
		super.setLevel(newLevel);
		// Round trips lose detail: Level.FINER stores debug here, while
		// setLevel(MessageLevel.debug) sets the JDK level to FINE.
		this.level = jl2ml.get(newLevel);
	}
}
