package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.ws.EasyServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class CustomerComplexServiceClient {
	/**
	 * Manual runner that calls each method of the complex service and prints the results.
	 */
	public static void main(String[] args) 
	{
	
	try {
		// The single-string URL packs scheme, binding and address together. It targets localhost
		// on the default HTTP port.
		ICustomerComplexService cs = (ICustomerComplexService)EasyServiceClient.lookup(
				new ServiceURL("es:ws-rest-http://localhost/easyservice/com.garvanix.common.remote.example.ICustomerComplexService"),
				ICustomerComplexService.class,null);
		
		// Test Map as argument
		Map<String,String> mymap=new HashMap<String,String>();
		mymap.put("name","wangwu");
		mymap.put("age","10");
		System.out.println(cs.testHashMapInput(mymap));
		
		// Test Object as return
		System.out.println(cs.testMyEmbedUnknownObject());
		
		//test Map as return
		System.out.println(cs.testMyMap());
		
		//test subclass of Map
		System.out.println(cs.getMyMap());
		
		//test list as return
		System.out.println(cs.getListMap());
		
		//test exception thrown by the service
		System.out.println(cs.testException(true));
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		// testException(true) makes the service throw IOException. If the client passes it on, it
		// lands here and the last println does not run.
		e.printStackTrace();
	}
		
	}
}
