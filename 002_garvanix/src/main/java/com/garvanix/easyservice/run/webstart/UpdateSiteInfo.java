package com.garvanix.easyservice.run.webstart;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The update list of a site (updateSite.xml): the application and the files it is made of.
 */
public class UpdateSiteInfo {
	public String host;
	public String port;
	public String root;
	public String fileListXml;
	public String appName;
	public String appVersion;
	@XMLMapping(childTag = "file")
	public List<UpdateFileInfo> updateFileList = new ArrayList<UpdateFileInfo>();

	/**
	 * @return http://host:port/root without a trailing slash
	 */
	public String calCompleteHostRoolURL() {
		String r = root == null ? "" : root;
		while (r.startsWith("/")) {
			r = r.substring(1);
		}
		while (r.endsWith("/")) {
			r = r.substring(0, r.length() - 1);
		}
		return "http://" + host + ":" + port + (r.length() > 0 ? "/" + r : "");
	}
}
