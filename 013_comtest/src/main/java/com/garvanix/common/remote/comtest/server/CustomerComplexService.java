/*
 * Returns fixed sample values: MyMap instances with name and age keys, a list of two such maps, an
 * object that holds an Article, and a map input passed straight back. testException either throws
 * an IOException or returns false.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@EasyService
public class CustomerComplexService implements ICustomerComplexService {

	@Override
	public List<Map> getListMap() 
	{
		// A raw List of raw Map; each element is a MyMap with the same two string keys.
		List<Map> rt=new ArrayList();
		Map<String,String> one=new MyMap<String,String>();
		one.put("name", "zhangsan");
		one.put("age", "12");
		rt.add(one);
		Map<String,String> two=new MyMap<String,String>();
		two.put("name", "lisi");
		two.put("age", "45");
		rt.add(two);
		return rt;
	}

	@Override
	public MyMap getMyMap() 
	{
		MyMap<String,String> one=new MyMap<String,String>();
		one.put("name", "zhangsan");
		one.put("age", "12");
		return one;
	}

	@Override
	public boolean testException(boolean e) throws IOException {
		// With true, the IOException propagates to the caller; with false the input is returned,
		// so the only successful result is false.
		if(e)
			throw new IOException("test io exception");
		return e;
	}

	@Override
	public Object testMyMap() {
		// Has the same contents as getMyMap, but the declared return type is Object, so any type
		// information must come from the value itself.
		MyMap<String,String> one=new MyMap<String,String>();
		one.put("name", "zhangsan");
		one.put("age", "12");
		return one;
	}

	@Override
	public MyEmbedUnknownObject testMyEmbedUnknownObject() {
		MyEmbedUnknownObject rt=new MyEmbedUnknownObject();
		rt.setName("my computer");
		// The unknown field holds an Article whose first two fields are "c++" and whose price is
		// 12.00.
		rt.setUnknown(new Article("c++","c++",new BigDecimal("12.00")));
		return rt;
	}

	@Override
	public Map<String, String> testHashMapInput(Map<String, String> map) {
		// Returns the same map it received, without copying it.
		return map;
	}

}
