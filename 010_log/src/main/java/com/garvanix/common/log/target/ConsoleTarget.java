/*
 * Writes log entries to the console: a header from the configured formatter, or the shared default
 * when none is set, then a tab, then the formatted message and throwable on their own lines.
 * Levels at or above warn go to standard error and the rest to standard output, so every part of
 * one entry lands on the same stream.
 */
package com.garvanix.common.log.target;

import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.log.imp.AbstractTarget;
import com.garvanix.common.log.imp.FiledListFormatter;
import com.garvanix.common.log.imp.IFormatter;
import com.garvanix.common.log.imp.TargetInitException;

import java.util.Date;
import java.util.Map;

/**
 * 实现日志系统的控制台输出目标（包括了错误流和标准流）
 */
public class ConsoleTarget extends AbstractTarget {

	@Override
	public void init(Map<String, String> params) throws TargetInitException {
	}

	@Override
	public void close() throws Throwable {
	}

	@Override
	public void save(MessageLevel l, Object o, Throwable t) throws Throwable {
		// A null time makes the header come from the formatter's variant that takes no timestamp.
		save(l, o, t, null);
	}

	private void println(MessageLevel l, String s) {
		//问题级别大于等于warn的都改成标准错误
		if (l.compareTo(MessageLevel.warn)>=0) {
			System.err.println(s);
		}else{
			System.out.println(s);
		}
	}
	private void print(MessageLevel l, String s) {
		//问题级别大于等于warn的都改成标准错误
		if (l.compareTo(MessageLevel.warn)>=0) {
			System.err.print(s);
		}else{
			System.out.print(s);
		}
	}
	
	public void save(MessageLevel l, Object o, Throwable t,Date time) throws Throwable {
		IFormatter localf = formatter == null ? FiledListFormatter.instance : formatter;
		if(l!=MessageLevel.off){
			if(o!=null || t!=null){
				String head = null;
				if(time==null)
					head = localf.header(l);
				else 
					head = localf.header(l,time);
				print(l, head);
				print(l, "\t");
				if(o!=null)println(l, localf.format(o));
				if(t!=null)println(l, localf.format(t));
			}
		}
	}

}
