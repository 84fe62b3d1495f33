/*
 * String script value of type TYPE_STRING; parse unescapes JavaScript-style escapes through
 * ZStringUtils, and getString returns the stored text, so BasicData.match works on it.
 */
package com.garvanix.aas.rt;

import com.garvanix.common.str.ZStringUtils;

public class AString extends BasicData {
	
	String  value;
	
	public AString() {
	}
	
	public AString(String v) {
		value = v;
	}

	@Override
	public int getComparableTypeSet() {
		return this.TYPE_STRING;
	}
	

	
	@Override
	public int getType() {
		return this.TYPE_STRING;
	}

	@Override
	public String getTypeDesc() {
		return "String";
	}

	@Override
	public BasicData parse(String v) {
		this.value = ZStringUtils.unescapeJavaScript(v);
		return this;
	}

	@Override
	public int compareTo(BasicData o) {
		// Compares lexicographically against the other value's toString, with no type check.
		return this.value.compareTo(o.toString());
	}
	
	@Override
	public BasicData clone() {
		AString rt = new AString();
		rt.value = this.value;
		return rt;
	}

	@Override
	public boolean equals(BasicData b) {
		if(b==null)
		{
			return false;
		}
		// Plain strings compare by exact text; an APattern argument is instead matched as a
		// wildcard against this value, so abc equals the pattern a*.
		if(b instanceof AString && !(b instanceof APattern))
		{
			return this.value.equals( ((AString) b).value);
		}
		
		if(b instanceof APattern)
		{
			return ((APattern) b).equals(this.value);
		}
		
		
		return false;
	}
	/**
	 * String 转换，直接返回它的值
	 */
	 @Override
	 public String getString() 
	 	throws DataTypeMatchException 
     {
		return this.value;
	}
	
	 @Override
	 public String toString() 
	 {
		return value;
	}
	 
	 @Override
		public String getObject() {
			return value;
	}
}
