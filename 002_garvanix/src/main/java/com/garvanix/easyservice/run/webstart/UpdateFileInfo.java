package com.garvanix.easyservice.run.webstart;

/**
 * One file of an update site: its path relative to the site root and the MD5 of its content.
 */
public class UpdateFileInfo {
	public String path;
	public String md5;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
