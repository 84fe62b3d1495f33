/*
 * Configuration for one log: its packages keyed by string, the targets it binds to, and optional
 * async buffering settings.
 */
package com.garvanix.common.log.config;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleLogConfig {
	public Map<String, PackageConfig> packageList = new HashMap<String, PackageConfig>();
	public List<BindConfig> targetList = new ArrayList<BindConfig>();
	/**
	 * Null unless assigned directly; unlike the two collections it has no getter or setter and no
	 * default value.
	 */
	public AsynConfig asyn;

	@XMLMapping(childTag = "package")
	public Map<String, PackageConfig> getPackageList() {
		return packageList;
	}

	public void setPackageList(Map<String, PackageConfig> packageList) {
		this.packageList = packageList;
	}

	@XMLMapping(childTag = "target")
	public List<BindConfig> getTargetList() {
		return targetList;
	}

	public void setTargetList(List<BindConfig> targetList) {
		this.targetList = targetList;
	}

}
