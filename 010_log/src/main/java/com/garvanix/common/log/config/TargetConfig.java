/*
 * Builds an ILogTarget from a target's configuration by reflection and attaches its formatter.
 * getTargetFromConfig validates the id and class information, resolves the class name, requires an
 * AbstractTarget subclass, instantiates it, sets its id, initializes it with string params, then
 * builds the optional formatter through FormatterConfig. Failures are gathered in a StatusAndMsg
 * and rethrown once as a TargetInstanceException by throwError. The remaining members are
 * configuration data with getters and setters.
 */
package com.garvanix.common.log.config;

import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.log.imp.AbstractTarget;
import com.garvanix.common.log.imp.FormatterInstanceException;
import com.garvanix.common.log.imp.IFormatter;
import com.garvanix.common.log.imp.ILogTarget;
import com.garvanix.common.log.imp.StatusAndMsg;
import com.garvanix.common.log.imp.TargetInitException;
import com.garvanix.common.log.imp.TargetInstanceException;

import java.util.HashMap;
import java.util.Map;

public class TargetConfig {

	// short target type names mapped to their implementation classes
	private static Map<String, String> type2fullCls = new HashMap<String, String>();

	static {
		// Two registered short names; any other type value needs an explicit className to pass
		// checkParams.
		type2fullCls.put("file", "com.garvanix.common.log.target.FileTarget");
		type2fullCls.put("console", "com.garvanix.common.log.target.ConsoleTarget");
	}

	public String className;
	public FormatterConfig formatter;
	public String id;
	public Map<String, ParamConfig> params = new HashMap<String, ParamConfig>();
	public String type;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public FormatterConfig getFormatter() {
		return formatter;
	}

	public void setFormatter(FormatterConfig formatter) {
		this.formatter = formatter;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XMLMapping(tag = "paramList", childTag = "param")
	public Map<String, ParamConfig> getParams() {
		return params;
	}

	public void setParams(Map<String, ParamConfig> params) {
		this.params = params;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A normal return always carries a constructed target, because every failure path either
	 * throws in checkParams or marks the status false and throws in throwError.
	 */
	public static ILogTarget getTargetFromConfig(TargetConfig config)
			throws TargetInstanceException {
		checkParams(config);
		String className = getClassNameFromConfig(config);
		AbstractTarget target = null;
		StatusAndMsg instanceStatus = new StatusAndMsg();
		try {
			Class<?> clsObject = Class.forName(className);
			if (AbstractTarget.class.isAssignableFrom(clsObject)) {
				target = ((AbstractTarget) clsObject.newInstance());
				// The id is assigned before init runs; a failing init surfaces as the
				// TargetInitException caught below.
				target.setId(config.id);
				target.init(configParamToString(config.params));
			} else {
				instanceStatus.setStatus(false);
				instanceStatus.addMsg(className + " doesn't extends"
						+ " AbstractTarget SuperClass.");
			}
			// Runs only after a successful init, and the null test skips it when the class check
			// failed; a formatter error is caught below and fails the whole target.
			if (config.formatter != null && target != null) {
				IFormatter formatter = FormatterConfig
						.getFormatterFromConfig(config.formatter);
				target.setFormatter(formatter);
			}
		} catch (ClassNotFoundException e) {
			instanceStatus.setStatus(false);
			instanceStatus.addMsg("Target with id: [" + config.id
					+ "]'s class cannot be found.");
			instanceStatus.setThrowable(e);
		} catch (InstantiationException e) {
			instanceStatus.setStatus(false);
			instanceStatus.addMsg("Error when create the Target with "
					+ " id: [" + config.id + "]");
			instanceStatus.setThrowable(e);
		} catch (IllegalAccessException e) {
			instanceStatus.setStatus(false);
			instanceStatus.addMsg("Error when create the Target with "
					+ " id: [" + config.id + "]");
			instanceStatus.setThrowable(e);
		} catch (TargetInitException e) {
			instanceStatus.setStatus(false);
			instanceStatus.addMsg("Error when init Target with "
					+ " id: [" + config.id + "]");
			instanceStatus.setThrowable(e);
		} catch (FormatterInstanceException e) {
			instanceStatus.setStatus(false);
			instanceStatus
					.addMsg("Error when init the Formatter of the target with "
							+ " id: [" + config.id + "]");
			instanceStatus.setThrowable(e);
		}

		if (instanceStatus.isFalse()) {
			throwError(instanceStatus);
		}
		return target;
	}

	/**
	 * Same precedence as FormatterConfig: a non-null type goes through the table, otherwise
	 * className is used.
	 */
	private static String getClassNameFromConfig(TargetConfig config) {
		String className = null;
		if (config.type != null) {
			className = type2fullCls.get(config.type);
		} else {
			className = config.className;
		}
		return className;
	}

	/**
	 * Both checks record their failure before the single throw, so a config lacking both an id and
	 * class information fails on both counts at once.
	 */
	private static void checkParams(TargetConfig config)
			throws TargetInstanceException {
		StatusAndMsg statusMsg = new StatusAndMsg();
		if (config.id == null || config.id.equals("")) {
			statusMsg.setFalse();
			statusMsg.addMsg("Error: file target's id is null or empty.");
		}
		// For example, type "console" passes, while an unregistered type with no className fails.
		if (!type2fullCls.containsKey(config.type) && config.className == null) {
			statusMsg.setFalse();
			statusMsg.addMsg("Error: The file target with id: [" + config.id
					+ "] not contain valid type or class infomation");
		}
		if (statusMsg.isFalse()) {
			throw new TargetInstanceException(statusMsg.getMessage());
		}
	}

	/**
	 * Flattens each ParamConfig to its value under the same key, the string map that the target's
	 * init receives.
	 */
	private static Map<String, String> configParamToString(
			Map<String, ParamConfig> paramConfiMap) {
		Map<String, String> result = new HashMap<String, String>();
		for (String key : paramConfiMap.keySet()) {
			result.put(key, paramConfiMap.get(key).value);
		}
		return result;
	}

	/**
	 * Only a false status throws; the constructor chosen depends on which of message and cause
	 * were recorded, and the caught-exception paths set both.
	 */
	private static void throwError(StatusAndMsg sam)
			throws TargetInstanceException {
		if (null == sam || sam.isTrue()) {
			return;
		}
		if (sam.getMessage() != null) {
			if (sam.getThrowable() != null) {
				throw new TargetInstanceException(sam.getMessage(),
						sam.getThrowable());
			} else {
				throw new TargetInstanceException(sam.getMessage());
			}
		} else if (sam.getThrowable() != null) {
			throw new TargetInstanceException(sam.getThrowable());
		} else {
			throw new TargetInstanceException();
		}
	}

}
