package com.garvanix.easyservice.run.webstart;

/**
 * What is installed locally (~/calis/&lt;app&gt;.xml).
 */
public class InstallInfo {
	public String path;
	public String appName;
	public String appVersion;
}
