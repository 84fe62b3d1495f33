/*
 * Abstract base for scalar script values. Subclasses supply parse, clone and compareTo; conversion
 * to string or boolean throws DataTypeMatchException unless overridden. Type compatibility is a
 * bitwise test of this value's comparable set against the other's type, and equality falls back to
 * compareTo.
 */
package com.garvanix.aas.rt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BasicData extends GeneralData {
	
	public abstract BasicData parse(String v) ;
	
	public String getString() throws DataTypeMatchException{
		throw new DataTypeMatchException(this.getTypeDesc()+"["+this.toString()+"]"+" can not convert to string");
	}
	
	public boolean getBool() throws DataTypeMatchException{
		throw new DataTypeMatchException(this.getTypeDesc()+"["+this.toString()+"]"+" can not convert to Boolean");
	}
	
	public void checkConvertComparable(BasicData b) throws DataTypeMatchException{
		// Example: an AString (set 0x004) against an AObject (type 0x020) gives 0, so this throws
		// "String  not match object".
		if((this.getComparableTypeSet() & b.getType())==0 )
		{
			throw new DataTypeMatchException(this.getTypeDesc(),b.getTypeDesc());
		}
	}
	
	
	public boolean testConvertComparable(BasicData b)
	{
		if((this.getComparableTypeSet() & b.getType())==0 )
		{
			return false;
		}
		return true;
	}
	
	public boolean equals(BasicData b)
	{
		// Order: identity, same getObject reference (including two nulls), one null side gives
		// false, then compareTo; a compareTo that throws makes this throw too.
		if(this==b)
		{
			return true;
		}
		if(this.getObject()==b.getObject())
		{
			return true;
		}
		if(this.getObject()==null || b.getObject()==null)
		{
			return false;
		}
		if(this.compareTo(b)==0)
		{
			return true;
		}
		return false;
		
	}
	
	public abstract BasicData clone();
	

	
	public boolean match( Pattern p) throws DataTypeMatchException
	{
		// Uses matches, so the whole string must fit the pattern.
		Matcher mc = p.matcher(getString());
		return mc.matches();
	}

	public abstract int compareTo(BasicData o);
	
	public int compareTo(GeneralData o){
		if(o instanceof BasicData)
		{
			return compareTo((BasicData)o);
		}
		throw new RuntimeException(this.getTypeDesc()+" can not compare with "+o.getTypeDesc());
	}

	@Override
	public boolean equals(Object b) {
		// WeakResource and MatchForeverObject equal every value; subclasses that override this
		// method lose that rule.
		if(b instanceof WeakResource || b instanceof MatchForeverObject)
		{
			return true;
		}
		
		if(!(b instanceof BasicData))
		{
			return false;
		}
		
		return equals((BasicData)b);
	}
	

	
}
