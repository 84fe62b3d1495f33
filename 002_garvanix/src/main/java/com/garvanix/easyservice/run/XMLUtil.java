package com.garvanix.easyservice.run;

import com.garvanix.common.xml.IEasyObjectXMLTransformer;

public class XMLUtil {

	
	/**
	 * Creates a new instance of the default implement com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl.<br>
	 * Returns null if it can't be loaded.
	 * @return
	 */
	public static IEasyObjectXMLTransformer getEasyObjectXMLTransformer(){
		try{
			// Creates a fresh instance on every call. Any load, instantiation or cast failure
			// prints its trace and returns null, so callers must handle null.
			return (IEasyObjectXMLTransformer)Class.forName("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl").newInstance();
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
	}
	
}
