/*
 * Standalone timing run: allocates one million ten-slot Object arrays, then one million ArrayLists
 * of capacity 10, printing each loop's elapsed milliseconds.
 */
package com.garvanix.aas.rt;

import java.util.ArrayList;

public class TestArrayAndListPermance {

	public static void main(String[] args) {
		int c = 1000000;
		long s = System.currentTimeMillis();
		
		for(int i=0;i<c;i++)
		{
			Object[] os  = new Object[10];
		}
		System.out.println(System.currentTimeMillis()-s);
		
		s = System.currentTimeMillis();
		for(int i=0;i<c;i++)
		{
			ArrayList<Object> os  = new ArrayList<Object>(10);
		}
		System.out.println(System.currentTimeMillis()-s);
		
	}

}
