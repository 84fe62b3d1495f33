/*
 * Singleton marker that BasicData and ComplexData equality treat as equal to anything.
 */
package com.garvanix.aas.rt;

public class MatchForeverObject {

	static MatchForeverObject single = new MatchForeverObject();
	
	public static   MatchForeverObject getMatchForeverObject()
	{
		return single; 
	}
	
	private MatchForeverObject()
	{
		
	}

	
}
