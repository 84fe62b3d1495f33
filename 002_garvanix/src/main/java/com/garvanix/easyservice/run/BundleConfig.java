package com.garvanix.easyservice.run;

/**
 * One bundle of the start list in BundleConfig.xml.
 */
public class BundleConfig {

	/** bundle symbolic name, file name in plugins or a reference:file: URL */
	public String name;
	/** 0 = not installed, -1 = the default start level */
	public int startLevel = -1;
	public boolean autoStart;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
}
