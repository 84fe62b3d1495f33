/*
 * Builds an IFormatter from configuration by reflection. getFormatterFromConfig first checks that
 * a registered short type or an explicit class name is present, then resolves the class name,
 * requires the class to implement IFormatter, instantiates it and initializes it with the params
 * flattened to plain strings. Each reflection or init failure is recorded in a StatusAndMsg and
 * turned into one exception by throwError at the end.
 */
package com.garvanix.common.log.config;

import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.log.imp.FormatterInitException;
import com.garvanix.common.log.imp.FormatterInstanceException;
import com.garvanix.common.log.imp.IFormatter;
import com.garvanix.common.log.imp.StatusAndMsg;
import com.garvanix.common.log.imp.TargetInstanceException;

import java.util.HashMap;
import java.util.Map;

public class FormatterConfig {
    // short formatter type names mapped to their implementation classes
    private static Map<String, String> type2fullCls = new HashMap<String, String>();
    
    public String type = null;
    public String className;
    /**
     * Starts empty, so a formatter configured with no params is initialized with an empty string
     * map.
     */
    public Map<String, ParamConfig> params = new HashMap<String, ParamConfig>();
    
    static {
        // The only short name registered, so any other type value fails checkParams unless
        // className is also set.
        type2fullCls.put("fieldList", "com.garvanix.common.log.imp.FiledListFormatter");
    }
    
    /**
     * Validation throws before any class loading; reflection and init errors are collected instead
     * of thrown at once, so they all leave through the single throwError call.
     */
    public static IFormatter getFormatterFromConfig(FormatterConfig config) throws FormatterInstanceException {
        checkParams(config);
        String className = getClassNameFromConfig(config);
        IFormatter formatter = null;
        StatusAndMsg instanceStatus = new StatusAndMsg();
        try {
            Class<?> clsObject = Class.forName(className);
            // Checking assignability before newInstance turns an unrelated class into a status
            // message rather than a ClassCastException at the cast.
            if (IFormatter.class.isAssignableFrom(clsObject)) {
                formatter = ((IFormatter) clsObject.newInstance());
                // If init throws FormatterInitException, the new instance is never returned,
                // because the catch below marks the status false and throwError then throws.
                formatter.init(configParamToString(config.params));
            } else {
                instanceStatus.setStatus(false);
                instanceStatus.addMsg(className + " doesn't implement IFormatter interface.");
            }
        } catch (ClassNotFoundException e) {
            instanceStatus.setStatus(false);
            instanceStatus.addMsg("Target Class" + className + " cannot be found");
            instanceStatus.setThrowable(e);
        } catch (InstantiationException e) {
            instanceStatus.setStatus(false);
            instanceStatus.addMsg("Error when create the Formatter of class[" + className + "].");
            instanceStatus.setThrowable(e);
        } catch (IllegalAccessException e) {
            instanceStatus.setStatus(false);
            instanceStatus.addMsg("Error when create the Formatter of class[" + className + "].");
            instanceStatus.setThrowable(e);
        } catch (FormatterInitException e) {
            instanceStatus.setStatus(false);
            instanceStatus.addMsg("Error when init the Formatter of class[" + className + "]");
            instanceStatus.setThrowable(e);
        }
        // Only a failed status throws; on success the constructed and initialized formatter is
        // returned.
        if (instanceStatus.isFalse()) {
            throwError(instanceStatus);
        }
        return formatter;
    }
    
    /**
     * Copies each ParamConfig's value field under the same key, producing the string map that
     * IFormatter.init takes.
     */
    private static Map<String, String> configParamToString(Map<String, ParamConfig> paramConfiMap) {
        Map<String, String> result = new HashMap<String, String>();
        for (String key : paramConfiMap.keySet()) {
            result.put(key, paramConfiMap.get(key).value);
        }
        return result;
    }
    
    private static void checkParams(FormatterConfig config) throws TargetInstanceException {
        StatusAndMsg statusMsg = new StatusAndMsg();
        // Passes when type is a registered short name or className is non-null; a null type
        // together with a null className fails here.
        if (!type2fullCls.containsKey(config.type) && config.className == null) {
            statusMsg.setFalse();
            statusMsg.addMsg("Error: The formatter config not contain valid type or class infomation");
        }
        if (statusMsg.isFalse()) {
            throw new TargetInstanceException(statusMsg.getMessage());
        }
    }
    
    /**
     * A non-null type is always resolved through the short-name table; className is used only when
     * type is null.
     */
    private static String getClassNameFromConfig(FormatterConfig config) {
        String className = null;
        if (config.type != null) {
            className = type2fullCls.get(config.type);
        } else {
            className = config.className;
        }
        return className;
    }
    
    /**
     * Picks the exception constructor from what was recorded: message with cause, message only,
     * cause only, or neither. The caught-exception paths set both, so they use the two-argument
     * form.
     */
    private static void throwError(StatusAndMsg sam) throws FormatterInstanceException {
        if (null == sam || sam.isTrue()) {
            return;
        }
        if (sam.getMessage() != null) {
            if (sam.getThrowable() != null) {
                throw new TargetInstanceException(sam.getMessage(), sam.getThrowable());
            } else {
                throw new TargetInstanceException(sam.getMessage());
            }
        } else if (sam.getThrowable() != null) {
            throw new TargetInstanceException(sam.getThrowable());
        } else {
            throw new TargetInstanceException();
        }
    }
    
    public String getClassName() {
        return className;
    }
    
    public void setClassName(String className) {
        this.className = className;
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
    
}
