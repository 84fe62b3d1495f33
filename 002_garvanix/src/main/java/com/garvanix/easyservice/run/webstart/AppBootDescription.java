/*
 * Holds launch settings for an application: a name, a JVM, a working directory, a fork flag, and
 * two ordered lists of Argument values, one for the JVM and one for the program.
 */
package com.garvanix.easyservice.run.webstart;

import java.util.ArrayList;
import java.util.List;

public class AppBootDescription {
	String appName;
	String jvm;
	String workingDir;
	boolean fork;
	/**
	 * Both argument lists start empty, so callers can add to them through the getters without
	 * setting them first; a setter replaces the list object itself.
	 */
	List<Argument> jvmArgs = new ArrayList<Argument>();
	List<Argument> programArgs = new ArrayList<Argument>();

	public List<Argument> getProgramArgs() {
		return programArgs;
	}

	public void setProgramArgs(List<Argument> programArgs) {
		this.programArgs = programArgs;
	}

	public String getJvm() {
		return jvm;
	}

	public void setJvm(String jvm) {
		this.jvm = jvm;
	}

	public boolean isFork() {
		return fork;
	}

	public void setFork(boolean fork) {
		this.fork = fork;
	}

	public List<Argument> getJvmArgs() {
		return jvmArgs;
	}

	public void setJvmArgs(List<Argument> jvmArgs) {
		this.jvmArgs = jvmArgs;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

}
