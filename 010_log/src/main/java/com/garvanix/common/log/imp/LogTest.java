/*
 * Runs a manual check of the logging setup. It builds a config in code with two file targets,
 * binds a logger named "Test" at debug level to the first and the default log at info level to the
 * second, and initializes LogManager with it. It then writes one message through commons-logging
 * and one through the caller-routed proxy.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.ILog;
import com.garvanix.common.log.config.BindConfig;
import com.garvanix.common.log.config.DefaultLogConfig;
import com.garvanix.common.log.config.LogConfig;
import com.garvanix.common.log.config.PackageConfig;
import com.garvanix.common.log.config.ParamConfig;
import com.garvanix.common.log.config.SingleLogConfig;
import com.garvanix.common.log.config.TargetConfig;
import com.garvanix.common.log.target.FileTarget;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * -Dorg.apache.commons.logging.LogFactory=com.garvanix.common.log.imp.MyLogFactory
 *
 */

public class LogTest {
	
	public static void main(String[] args){


		
		//进行初始化
		System.getProperties().setProperty(LogFactory.class.getName(),
				MyLogFactory.class.getName());
		LogConfig config = getTestConfig();
		
		LogManager.instance.init(config);
		
		// The system property set above makes commons-logging create its factory from
		// MyLogFactory; LogManager.getLog("Test") matches the bound key exactly, and debug level
		// lets a warn message through.
		Log commonLog = LogFactory.getLog("Test");
		
		commonLog.warn("common log info");
		
		// Only "Test" is bound, so a caller name such as com.garvanix.common.log.imp.LogTest has
		// no bound prefix and the info message goes to the default info-level log on secondTarget.
		ILog ilog = LogManager.instance.getLog();
		
		ilog.info("default log info");
		
	}
	
	/**
	 * Bindings refer to a target's id field, because init keys built targets by tc.id; the
	 * targetDefinition key is only used for iteration.
	 */
	public static LogConfig getTestConfig(){
		
		LogConfig config = new LogConfig();
		
		TargetConfig firstTargetConfig = new TargetConfig();
		
		firstTargetConfig.id="firstTarget";
		
		firstTargetConfig.type="file";
		
		ParamConfig fparam = new ParamConfig();
		
		// Each file target gets its own root directory, passed as the FileTarget.ROOTDIR
		// parameter.
		fparam.name = FileTarget.ROOTDIR;
		
		fparam.value = "C:/LogRoot1";
		
		firstTargetConfig.params.put(FileTarget.ROOTDIR, fparam);
		
		config.targetDefinition.put("firstTarget", firstTargetConfig);
		
		TargetConfig secondTargetConfig = new TargetConfig();
		
		secondTargetConfig.id="secondTarget";
		
		secondTargetConfig.type="file";
		
		ParamConfig sparam = new ParamConfig();
		
		sparam.name = FileTarget.ROOTDIR;
		
		sparam.value = "C:/LogRoot2";
		
		
		secondTargetConfig.params.put(FileTarget.ROOTDIR, sparam);
		
		config.targetDefinition.put("secondTarget", secondTargetConfig);
		
		SingleLogConfig slc = new SingleLogConfig();
		
		BindConfig bc = new BindConfig();
		
		bc.value = "firstTarget";
		
		slc.targetList.add(bc);
		
		PackageConfig packConfig = new PackageConfig();
		
		// Must be one of LogManager's lowercase level names, or init rejects the package.
		packConfig.filter="debug";
		
		packConfig.name="Test";
		
		// The key "Test" is what LogManager.getLog matches against, so a logger named "Test" or
		// "Test.x" gets this log.
		slc.packageList.put(packConfig.name, packConfig);
		
		DefaultLogConfig defaultLog = new DefaultLogConfig();
		
		// Info level for the default log, so debug and trace calls routed there are filtered out.
		defaultLog.level="info";
		
		BindConfig defaultBind1 = new BindConfig();
		
		defaultBind1.value="secondTarget";
		
		defaultLog.targetList.add(defaultBind1);
		
		config.logDefinition.add(slc);
		
		config.defaultLog = defaultLog;
		
		return config;
		
	}
	
}
