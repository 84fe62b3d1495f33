/*
 * Abstract base for collection-like values; WeakResource and MatchForeverObject always compare
 * equal, and otherwise only another ComplexData reaches the subclass equals(ComplexData).
 */
package com.garvanix.aas.rt;

public abstract class ComplexData extends GeneralData {

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof WeakResource || obj instanceof MatchForeverObject)
		{
			return true;
		}
		
		if(obj instanceof ComplexData)
		{
			ComplexData cd = (ComplexData)obj;
			return equals(cd);
		}
		return false;
	}
	
	
	public abstract boolean equals(ComplexData cd);
	
	public abstract int implyAll( GeneralData expValue);
	
	public abstract boolean has(GeneralData x);
	
	public abstract  int getSize();
	
}
