/*
 * Standalone timing run comparing lookups in a HashMap and an IdentityHashMap holding the same
 * 1000 keys built from random long values; it prints the milliseconds for 10000 passes over all
 * keys in each map.
 */
package com.garvanix.aas.rt;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Random;

public class TestIdMapHashMap {

	public static void main(String[] args) {
		Random r = new Random();
		HashMap<String, String> hash =  new HashMap<String, String>();
		IdentityHashMap<String, String> id =  new IdentityHashMap<String, String>();
		
		String[] ks = new String[1000];
		
		for(int i=0;i<ks.length;i++)
		{
			String k = r.nextLong()+"";
			hash.put(k, k);
			id.put(k, k);
			ks[i] = k;
		}
		
		int c = 10000;
		long s = System.currentTimeMillis();
		
		for(int i=0;i<c;i++)
		{
			for(String k : ks)
			{
				k = hash.get(k);
			}
		}
		System.out.println(c+" cost : "+(System.currentTimeMillis()-s));
		
		s = System.currentTimeMillis();
		
		// Lookups reuse the very String instances inserted, so the IdentityHashMap, which compares
		// keys by reference, finds each one.
		for(int i=0;i<c;i++)
		{
			for(String k : ks)
			{
				k = id.get(k);
			}
		}
		System.out.println(c+" cost : "+(System.currentTimeMillis()-s));
		
		s = System.currentTimeMillis();
		
		
		
	}

}
