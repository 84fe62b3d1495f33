/*
 * Holds the process-wide log routing: init validates a LogConfig, builds every output target by
 * id, then creates one LogImp (or AsynLogImp when asyn is set) per configured package and a
 * replacement default log. Errors are gathered into StatusAndMsg objects and thrown together as
 * one LogInitExcpetion. A failed target stops init before any log is built, while package and
 * default-log errors are collected across the whole config and thrown at the end. getLog maps a
 * class name to the log bound to its longest matching dotted prefix and falls back to the default
 * log, which writes only to a console target until a default config is accepted.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.log.config.BindConfig;
import com.garvanix.common.log.config.DefaultLogConfig;
import com.garvanix.common.log.config.LogConfig;
import com.garvanix.common.log.config.PackageConfig;
import com.garvanix.common.log.config.SingleLogConfig;
import com.garvanix.common.log.config.TargetConfig;
import com.garvanix.common.log.target.ConsoleTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * 一个正常工作的日志系统应该可以根据指定的配置正常初始化各个配置项，特别是自己的依赖
 * 只需要提供【获取日志对象的功能】
 * 
 * 
 */
public class LogManager {
	
	/**
	 * Accepted level names, matched case-sensitively as HashMap keys, so a filter such as "INFO"
	 * is rejected as invalid by both init helpers.
	 */
	private static Map<String, MessageLevel> Str2Level = new HashMap<String, MessageLevel>();
	/**
	 * Single shared manager; the constructor is private, so LogProxy, OSGILog and every other
	 * caller reach the same package2Log and defaultLog.
	 */
	public static LogManager instance =  new LogManager();
	/**
	 * Keyed by the exact package or class-name prefix written in the config; a later binding of
	 * the same name overwrites the earlier one.
	 */
	private Map<String, LogImp> package2Log = new HashMap<String, LogImp>();
	/**
	 * Replaced only when initDefaultLog validates without errors; otherwise the console log from
	 * the constructor, or the one from an earlier successful init, stays in use.
	 */
	private LogImp defaultLog = new LogImp(); 
	static I18nService i18nService;
	
	/**
	 * Display names per level, first filled with the plain names below; the getter hands out this
	 * same map, and OSGILog.init overwrites its entries with localized text.
	 */
	static Map<MessageLevel, String> logLevelI18nMap=new HashMap<MessageLevel, String>();
	public static Map<MessageLevel, String> getLogLevelI18nMap(){
		return logLevelI18nMap;
	}
	static{
		Str2Level.put("trace", MessageLevel.trace);
		Str2Level.put("debug", MessageLevel.debug);
		Str2Level.put("info", MessageLevel.info);
		Str2Level.put("warn", MessageLevel.warn);
		Str2Level.put("error", MessageLevel.error);
		Str2Level.put("fatal", MessageLevel.fatal);
		Str2Level.put("off", MessageLevel.off);		
		
		logLevelI18nMap.put(MessageLevel.trace, "trace");
		logLevelI18nMap.put(MessageLevel.debug, "debug");
		logLevelI18nMap.put(MessageLevel.info, "info");		
		logLevelI18nMap.put(MessageLevel.warn, "warn");			
		logLevelI18nMap.put(MessageLevel.error, "error");	
		logLevelI18nMap.put(MessageLevel.fatal, "fatal");
		logLevelI18nMap.put(MessageLevel.off, "off");	
	}
	/**
	 * Gives the fallback log a console target so getLog returns a working log even before init
	 * runs.
	 */
	private LogManager(){
		defaultLog.addTarget(new ConsoleTarget());
	}
	/**
	 * 
	 * @param config
	 * @throws LogInitExcpetion
	 */
	public final void init(LogConfig config) throws LogInitExcpetion{
		
		// A missing config is reported at once and no log is changed.
		if(config==null){
			throw new LogInitExcpetion("can not find log service config in config point : com.garvanix.common.log.imp.LogImp");
		}
		
		
		// Collects every error of the run so the final exception lists all of them, one message
		// per line.
		final StatusAndMsg logInitStatus = new StatusAndMsg();
		
		// Built targets keyed by their id field; both helpers check bindings against this map, so
		// a binding to a target that failed or was never defined counts as invalid.
		Map<String, ILogTarget> valisTargetMap = new HashMap<String, ILogTarget>();
		
		//初始化所有的ILogTarget
		for(TargetConfig tc : config.targetDefinition.values()){
			try{
				String targetId = tc.id;
				ILogTarget target = TargetConfig.getTargetFromConfig(tc);
				valisTargetMap.put(targetId, target);
			}catch(TargetInstanceException e){
				// Keeps looping so that all broken targets are reported together.
				logInitStatus.setFalse();
				logInitStatus.addMsg(e.getMessage());
			}
		}
		// Stops before building any log, since bindings could otherwise point at targets that were
		// never built.
		if(logInitStatus.isFalse()){
			throw new LogInitExcpetion(logInitStatus.getMessage());
		}
		List<SingleLogConfig> logConfigList = config.logDefinition;
		for (SingleLogConfig slc : logConfigList) {
			// An entry needs at least one package; an empty one is only recorded as an error.
			if(!slc.packageList.isEmpty()){
				StatusAndMsg singleLogStatus = initSinglLog(slc, valisTargetMap);
				if(singleLogStatus.isFalse()){
					logInitStatus.setFalse();
					logInitStatus.addMsg(new StringBuilder("Error when init Logger of package name:[").append(getAllPackageName(slc)).append("]").toString());
					logInitStatus.addMsg(singleLogStatus.getMessage());
				}
			}else{
				logInitStatus.setFalse();
				logInitStatus.addMsg("The Log config has not config package name");
			}
		}
		
		// The default log is checked even when package logs failed, so its errors appear in the
		// same report.
		StatusAndMsg defaultLogStatus = initDefaultLog(config.defaultLog, valisTargetMap);
		
		if(defaultLogStatus.isFalse()){
			logInitStatus.setFalse();
			logInitStatus.addMsg("Error when init default Logger:");
			logInitStatus.addMsg(defaultLogStatus.getMessage());
		}
		
		// Package logs built before this point stay bound in package2Log even when this throws.
		if(logInitStatus.isFalse()){
			throw new LogInitExcpetion(logInitStatus.getMessage());
		}
		
	}
	
	/**
	 * Joins the package names with ", " for the error message; packages a and b give "a, b", in
	 * the map's iteration order.
	 */
	private String getAllPackageName(SingleLogConfig slc){
		String result = "";
		boolean isNotFirst = false;
		for (PackageConfig pc : slc.packageList.values()) {
			if(isNotFirst){
				result +=", ";
			}else{
				isNotFirst = true;
			}
			result += pc.name;
		}
		
		return result;
		
	}
	
	/**
	 * Checks every binding and the level before building anything, so a bad default config leaves
	 * the current default log in place.
	 */
	private StatusAndMsg initDefaultLog(DefaultLogConfig config, Map<String, ILogTarget> valisTargetMap){
		StatusAndMsg result = new StatusAndMsg();
		String filter = config.level;
		List<BindConfig> target = config.targetList;
		for (BindConfig bind : target) {
			// continue skips the lookup below, which would otherwise add a second message for the
			// same entry.
			if(bind.value==null){
				result.setFalse();
				result.addMsg("target's id is null");
				continue;
			}
			
			if(!valisTargetMap.containsKey(bind.value)){
				result.setFalse();
				result.addMsg(new StringBuilder("target with id:[").append(bind.value).append("] is not found or not id is set").toString());
			}
		}
		
		if(filter==null||!Str2Level.containsKey(filter)){
			result.setFalse();
			result.addMsg(new StringBuilder("the default logger's level:[").append(filter).append("] is not valid").toString());
		}
		
		if(result.isTrue()){
			LogImp log = new LogImp();
			log.setLevel(Str2Level.get(filter));
			for (BindConfig bind : target) {
				log.addTarget(valisTargetMap.get(bind.value));
			}
			defaultLog= log;
		}
		
		return result;
	}
	
	/**
	 * Builds one log per package of the entry; all share the entry's targets, but each gets its
	 * own level filter.
	 */
	private StatusAndMsg initSinglLog(SingleLogConfig slc, Map<String, ILogTarget> valisTargetMap){
		StatusAndMsg result = new StatusAndMsg();
		List<BindConfig> target = slc.targetList;
		for (BindConfig bind : target) {
			if(bind.value==null||!valisTargetMap.containsKey(bind.value)){
				result.setFalse();
				result.addMsg(new StringBuilder("The Target with id:[").append(bind.value).append("] is not found or not id is set").toString());
			}
		}
		
		// Any bad binding stops the whole entry before any package is bound.
		if(result.isFalse()){
			return result; //发现错误直接返回
		}
		
		for (String packName : slc.packageList.keySet()) {
			String filter = slc.packageList.get(packName).filter;
			// An invalid level skips this package and, through result, the binding of every later
			// package in the entry; packages handled before it remain bound.
			if(filter==null||!Str2Level.containsKey(filter)){
				result.setFalse();
				result.addMsg(new StringBuilder("the log of package: [").append(packName).append("]'s level:[").append(filter).append("] is not valid").toString());
				continue;
			}
			if(result.isTrue()){
				LogImp log = null;
				// A non-null asyn setting makes an AsynLogImp built from it; null keeps the log
				// synchronous.
				if(slc.asyn == null){
					log = new LogImp();
				}else{
					log = new AsynLogImp(slc.asyn);
				}
				log.setLevel(Str2Level.get(filter));
				for (BindConfig bind : target) {
					log.addTarget(valisTargetMap.get(bind.value));
				}
				bindLog2AllPack(log, packName);
			}
		}
		return result;
	}
	
	private void bindLog2AllPack(LogImp log, String packName) {
		package2Log.put(packName, log);
	}
	
	//获取指定类的日志
	public final LogImp getLog(Class<?> cls){
		String clsName = cls.getName();
		return getLog(clsName);
	}
	
	/**
	 * Walks from the full name up its dotted prefixes and returns the first bound one; for "a.b.C"
	 * it tries "a.b.C", "a.b", "a", then falls back to defaultLog.
	 */
	public final LogImp getLog(String clsName){
		String packName = clsName;
		LogImp result;
		while(true){
			if(package2Log.containsKey(packName)){
				result = package2Log.get(packName);
				break;
			}
			int indexOfPoint = packName.lastIndexOf(".");
			if(indexOfPoint==-1){
				result = defaultLog;
				break;
			}
			packName=packName.substring(0, indexOfPoint);
		}
		return result;
	}
	
	/**
	 * Returns the shared proxy, which chooses the real log for each call from the caller's class
	 * instead of a fixed name.
	 */
	public final LogProxy getLog(){
		return LogProxy.instance;
	}
	/**
	 * @return the bundleContext
	 */
	public BundleContext getBundleContext() {
		return bundleContext;
	}
	/**
	 * @param bundleContext the bundleContext to set
	 */
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Stored and returned by the accessors above.
	 */
	BundleContext bundleContext;
}
