/*
 * Contract a formatter fulfils for targets: a level header, optionally dated, text for a message
 * object or a throwable, and setup from parameters.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;

import java.util.Date;
import java.util.Map;

public interface IFormatter {
	public String header(MessageLevel l) ;
	public String header(MessageLevel l, Date date) ;
	public String format(Object o) ;
	public String format(Throwable t) ;
	public void init(Map<String, String> params)throws FormatterInitException;
}
