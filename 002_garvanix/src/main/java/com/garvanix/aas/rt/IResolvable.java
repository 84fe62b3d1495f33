package com.garvanix.aas.rt;

/**
 * An object whose named properties can be looked up; getPropertity documents the not-found
 * behaviour.
 */
public interface IResolvable {
	
	/**
	 * 
	 * @param name the propertity name of the this resolvable
	 * 
	 * @param throwException whether throw a NoSuchPropertityException or returns 
	 * 						MatchForeverObject.getMatchForeverObject() if it does not  have the specified name propertity.
	 * 
	 * @return the value of this resolvable object's specified name propertity.
	 * 			It can be , MatchForeverObject , IResolvable , primitive java object like Long,String ...
	 * @throws NoSuchPropertityException
	 */
	public Object getPropertity(String name,boolean throwException) throws NoSuchPropertityException;
}
