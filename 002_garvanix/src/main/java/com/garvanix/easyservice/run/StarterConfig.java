package com.garvanix.easyservice.run;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration which indicate the startup bundle list of amdin platform; 
 * 
 */
public class StarterConfig {

	public String system;
	public int defaultLevel = 4;
	public List<BundleConfig> bundles = new ArrayList<BundleConfig>();
	
	/**
	 * Builds the osgi.bundles line. startLevel 0 omits a bundle and -1 takes defaultLevel. Bundles
	 * a(-1, autoStart) and b(2) with defaultLevel 4 give "osgi.bundles=a@4\:start,b@2".
	 */
	public String toConfigIniString(){
		String rt = "osgi.bundles=";
		boolean first = true;
		for(BundleConfig b : bundles){
			if(b.startLevel == 0){
				continue;
			}
			else{
				int level = b.startLevel == -1?defaultLevel:b.startLevel;
				
				if(!first){
					rt += ",";
				}
				
				rt += b.name + "@" + level;
				if(b.autoStart){
					rt += "\\:start";
				}
				first = false;
			}
		}
		return rt;
	}
	
	public void toConfigIniFile(File headerfile, File file) throws IOException{
		FileInputStream in = new FileInputStream(headerfile);
		// The whole template is read with one available()-sized read, then decoded and written
		// back in the platform default charset.
		byte[] buf = new byte[in.available()];
		in.read(buf);
		String rt = new String(buf);
		rt += toConfigIniString();
		FileOutputStream out = new FileOutputStream(file);
		out.write(rt.getBytes());
		out.close();
	}

	/**
	 * @return the system
	 */
	public String getSystem() {
		return system;
	}

	/**
	 * @param system the system to set
	 */
	public void setSystem(String system) {
		this.system = system;
	}

	/**
	 * @return the defaultLevel
	 */
	public int getDefaultLevel() {
		return defaultLevel;
	}

	/**
	 * @param defaultLevel the defaultLevel to set
	 */
	public void setDefaultLevel(int defaultLevel) {
		this.defaultLevel = defaultLevel;
	}

	/**
	 * @return the bundles
	 */
	@XMLMapping(childTag="bundle")
	public List<BundleConfig> getBundles() {
		return bundles;
	}

	/**
	 * @param bundles the bundles to set
	 */
	public void setBundles(List<BundleConfig> bundles) {
		this.bundles = bundles;
	}
	
}
