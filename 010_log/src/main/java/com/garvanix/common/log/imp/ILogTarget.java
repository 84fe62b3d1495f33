/*
 * Contract for a log destination: LogImp calls the undated save, AsynLogImp calls the dated one,
 * and setup goes through setFormatter and init.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;

import java.util.Date;
import java.util.Map;

public interface ILogTarget {

	void setFormatter(IFormatter formatter) ;

	void init(Map<String,String> param)throws TargetInitException;

	void close()  throws Throwable ;
	void save(MessageLevel l, Object o, Throwable exception, Date date)  throws Throwable ;
	void save(MessageLevel l, Object o, Throwable exception)  throws Throwable ;
}
