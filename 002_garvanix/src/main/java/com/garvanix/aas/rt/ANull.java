/*
 * Represents the script NULL value: its type is TYPE_UNKNOW (0), getObject returns null, clone
 * returns the same instance, and GeneralData.NULL holds a shared copy.
 */
package com.garvanix.aas.rt;

public class ANull extends BasicData {

	@Override
	public BasicData clone() {
		return this;
	}

	@Override
	public int getComparableTypeSet() {
		return TYPE_UNKNOW;
	}

	@Override
	public int getType() {
		return TYPE_UNKNOW;
	}

	@Override
	public String getTypeDesc() {
		return "NULL";
	}

	@Override
	public BasicData parse(String v) {
		// Accepts the word null in any letter case; any other text throws a RuntimeException.
		if(v.equalsIgnoreCase("null"))
		{
			return this;
		}else
		{
			throw new RuntimeException(v+" can not convert to NULL");
		}
		
	}

	@Override
	public int compareTo(BasicData o) {
		// Only the identical instance compares as 0; every other value, including another ANull,
		// yields -1.
		if(o==this)
		{
			return 0;
		}
		return -1;
	}
	
	@Override
	public boolean equals(BasicData b) {
		// Equal to any value whose getObject is null, such as another ANull or an AString with no
		// text; a null argument throws NullPointerException.
		if(b.getObject()==null)
		{
			return true;
		}else
		{
			return false;
		}
	}

	@Override
	public String toString() {
		return "NULL";
	}
	
	@Override
	public Object getObject() {
		return null;
	}

}
