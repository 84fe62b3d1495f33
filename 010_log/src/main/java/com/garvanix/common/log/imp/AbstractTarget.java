/*
 * Base for log destinations that stores the id and formatter a target needs and leaves init, close
 * and both save variants, including the dated one from ILogTarget, to subclasses.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;

import java.util.Map;

/**
 * 日志保存目标抽象类
 * 
 * 
 */
public abstract class AbstractTarget implements ILogTarget {
	protected String id;
	protected IFormatter formatter;

	public final void setId(String id) {
		this.id = id;
	};
	public final void setFormatter(IFormatter formatter) {
		this.formatter = formatter;
	};
	public abstract void init(Map<String,String> param) throws TargetInitException;
	public abstract void close()  throws Throwable ;
	public abstract void save(MessageLevel l, Object o, Throwable exception)  throws Throwable ;
}
