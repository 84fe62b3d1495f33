/*
 * Bridges three logging APIs onto one sink: it extends the JDK Logger and implements both ILog and
 * the Commons Logging Log interface. Every level-named call, such as debug, info or trace, goes
 * into the abstract log(MessageLevel, Object, Throwable). Static tables convert between
 * MessageLevel and JDK Level objects or their int values, so subclasses can accept JDK calls and
 * keep both level views aligned. Whether a level is enabled is left to the abstract isEnabled.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.ILog;
import com.garvanix.common.log.MessageLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * 抽象log类
 * 
 */
public abstract class AbstractLog extends Logger implements ILog,Log {
	/**
	 * Several MessageLevels share one JDK Level here: error and fatal both become SEVERE, so
	 * converting back cannot tell which of the two was used.
	 */
	public static Map<MessageLevel,Level> ml2jl = new HashMap<MessageLevel,Level>();
	public static Map<Level,MessageLevel > jl2ml = new HashMap<Level,MessageLevel>();
	public static Map<Integer,MessageLevel> jint2ml = new HashMap<Integer,MessageLevel>();
	static {
		ml2jl.put(MessageLevel.trace, Level.FINEST);
		ml2jl.put(MessageLevel.debug, Level.FINE);
		ml2jl.put(MessageLevel.info, Level.INFO);
		ml2jl.put(MessageLevel.warn, Level.WARNING);
		ml2jl.put(MessageLevel.error, Level.SEVERE);
		ml2jl.put(MessageLevel.fatal, Level.SEVERE);
		ml2jl.put(MessageLevel.off, Level.OFF);
		ml2jl.put(MessageLevel.all,Level.ALL);
		
		// FINE, FINER and CONFIG all map to debug, and SEVERE is put twice, so the later fatal
		// entry replaces error.
		jl2ml.put(Level.FINEST, MessageLevel.trace);
		jl2ml.put(Level.FINE, MessageLevel.debug);
		jl2ml.put(Level.FINER, MessageLevel.debug);
		jl2ml.put(Level.CONFIG,MessageLevel.debug);
		jl2ml.put(Level.INFO, MessageLevel.info);
		jl2ml.put(Level.WARNING, MessageLevel.warn);
		jl2ml.put(Level.SEVERE, MessageLevel.error);
		jl2ml.put(Level.SEVERE, MessageLevel.fatal);
		jl2ml.put(Level.OFF, MessageLevel.off);
		jl2ml.put(Level.ALL, MessageLevel.all);
		
		
		// Same mapping keyed by Level.intValue() for callers that pass a bare int; for example
		// 900, the WARNING value, gives warn.
		jint2ml.put(Level.FINEST.intValue(), MessageLevel.trace);
		jint2ml.put(Level.FINE.intValue(), MessageLevel.debug);
		jint2ml.put(Level.FINER.intValue(), MessageLevel.debug);
		jint2ml.put(Level.CONFIG.intValue(),MessageLevel.debug);
		jint2ml.put(Level.INFO.intValue(), MessageLevel.info);
		jint2ml.put(Level.WARNING.intValue(), MessageLevel.warn);
		jint2ml.put(Level.SEVERE.intValue(), MessageLevel.error);
		jint2ml.put(Level.SEVERE.intValue(), MessageLevel.fatal);
		jint2ml.put(Level.OFF.intValue(), MessageLevel.off);
		jint2ml.put(Level.ALL.intValue(), MessageLevel.all);

	}
	public static String INIT_NAME="";
	/**
	 * 构造函数
	 */
	public AbstractLog() {
		// Passes INIT_NAME with a null resource bundle; the Activator's logger table returns null
		// when asked for that name.
		super(INIT_NAME, null);
	}
	

	
	/**
	 * An unmapped int falls back to info, so 850, which matches no standard level, is logged as
	 * info rather than dropped.
	 */
	public void log(int l,Object object, java.lang.Throwable exception){
		MessageLevel ml = jint2ml.get(l);
		if(ml==null){
			ml = MessageLevel.info;
		}
		log(ml,object,exception);
	}
	/**
	 * Compares raw int values against this logger's own level: with the level at INFO (800), FINE
	 * (500) is rejected and WARNING (900) is accepted, and a level of OFF rejects everything.
	 */
	public boolean isLoggable(Level level){
		int l = getLevel().intValue();
		if(level.intValue()>=l&&l!=Level.OFF.intValue())
			return true;
		else return false;
	}
	public void debug(Object message) {
		log(MessageLevel.debug, message, null);
	}
	public void debug(Object message, Throwable t) {
		log(MessageLevel.debug, message, t);
	}
	public void error(Object message) {
		log(MessageLevel.error, message, null);
	}
	public void error(Object message, Throwable t) {
		log(MessageLevel.error, message, t);
	}
	public void fatal(Object message) {
		log(MessageLevel.fatal, message, null);
	}
	public void fatal(Object message, Throwable t) {
		log(MessageLevel.fatal, message, t);
	}
	public void info(Object message) {
		log(MessageLevel.info, message, null);
	}
	public void info(Object message, Throwable t) {
		log(MessageLevel.info, message, t);
	}
	public boolean isDebugEnabled() {
		return isEnabled(MessageLevel.debug);
	}
	/**
	 * Subclasses decide enablement by MessageLevel, and every isXxxEnabled check routes here.
	 */
	public abstract boolean isEnabled(MessageLevel l);
	public boolean isErrorEnabled() {
		return isEnabled(MessageLevel.error);
	}
	public boolean isFatalEnabled() {
		return isEnabled(MessageLevel.fatal);
	}
	public boolean isInfoEnabled() {
		return isEnabled(MessageLevel.info);
	}

	public boolean isTraceEnabled() {
		return isEnabled(MessageLevel.trace);
	}
	public boolean isWarnEnabled() {
		return isEnabled(MessageLevel.warn);
	}
	public void warn(Object message) {
		log(MessageLevel.warn, message, null);
	}
	public void warn(Object message, Throwable t) {
		log(MessageLevel.warn, message, t);
	}
	public abstract void log(MessageLevel l, Object arg0, Throwable arg1) ;
	public void trace(Object message) {
		log(MessageLevel.trace, message, null);
	}
	public void trace(Object message, Throwable t) {
		log(MessageLevel.trace, message, t);
	}
}
