/*
 * Holds an expression text as a value: parse stores it unchanged, toString and getObject return
 * it, and compareTo always throws.
 */
package com.garvanix.aas.rt;

public class AVarValue extends BasicData {

	String exp;
	
	@Override
	public BasicData clone() {
		return null;
	}

	@Override
	public int getComparableTypeSet() {
		return 0;
	}

	@Override
	public String getObject() {
		return exp;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public String getTypeDesc() {
		return null;
	}

	@Override
	public BasicData parse(String v) {
		exp = v;
		return this;
	}

	@Override
	public String toString() {
		return exp;
	}

	@Override
	public int compareTo(BasicData o) {
		throw new RuntimeException("var value can not be compared");
	}

	
	
}
