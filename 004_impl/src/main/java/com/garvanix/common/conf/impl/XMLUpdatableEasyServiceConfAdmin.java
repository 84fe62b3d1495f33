/*
 * Stores configuration objects as XML files, one per key, in an XMLUpdatableEasyServiceConf
 * directory under the conf root, with an in-memory cache in front. get and set go through methods
 * synchronized on the instance, so cache and file access through them is serialized.
 */
package com.garvanix.common.conf.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.conf.IUpdatableEasyServiceConfAdmin;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

@EasyService
public class XMLUpdatableEasyServiceConfAdmin implements IUpdatableEasyServiceConfAdmin {
	@ESRef protected IEasyServiceConfAdmin confAdmin ;
	@ESRef protected IEasyObjectXMLTransformer xtf ;
	protected File root;
	protected Map<String,Object> cache = new HashMap<String,Object>();
	protected void  activate(ComponentContext ctx){
		root = new File(confAdmin.getConfRoot(),"XMLUpdatableEasyServiceConf");
		if(!root.exists()) root.mkdir();
	}
	@SuppressWarnings("unchecked")
	public synchronized <C> C get(String key,Class<C> c) {
		C o = (C)cache.get(key);
		// A missing file returns null without caching, so a file added later is picked up on the
		// next call.
		if(o==null){
			File xml = new File(root,key);
			if(xml.exists()){
				try {
					o = xtf.parse(xml.toURL(), c);
					cache.put(key, o);
				} catch (Throwable e) {
					throw new RuntimeException("can not parse "+xml,e);
				} 				
			}
		}
		return o;
	}

	public synchronized  <C> void set(String key, C c,boolean keepHistory) {
		// The cache is updated before writing, so it holds the new value even when the export
		// fails.
		cache.put(key,c);
		File xml = new File(root,key);
		if(xml.exists()&& keepHistory){
			// keep the previous file under a timestamped name
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
			xml.renameTo(new File(root,key+"_"+sf.format(new Date())));
			xml = new File(root,key);
		}
		try {
			FileOutputStream out = new FileOutputStream(xml);
			xtf.export(c, key,out,"UTF-8",true);
			out.close();
		} catch (Throwable e) {
			throw new RuntimeException("can not save "+xml,e);
		} 				
	}

	public <C> void set(String key, C c) {
		set(key,c,false);
		
	}

}
