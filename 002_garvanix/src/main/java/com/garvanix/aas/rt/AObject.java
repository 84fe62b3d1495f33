/*
 * Wraps an arbitrary Java object as a script value of type TYPE_OBJECT. Ordering works only
 * between two AObject wrappers whose own value implements Comparable, and equality hands the two
 * wrapped values to EqualUtil's default instance.
 */
package com.garvanix.aas.rt;

import com.garvanix.common.util.EqualUtil;

public class AObject extends BasicData {

	 Object value;
	
	public AObject() {
		
	}
	
	public AObject(Object value) {
		super();
		this.value = value;
	}

	@Override
	public BasicData clone() {
		// The clone shares the wrapped object; only the wrapper is new.
		return new AObject(this.value);
	}

	@Override
	public int getComparableTypeSet() {
		return this.TYPE_OBJECT;
	}
	

	@Override
	public int getType() {
		return this.TYPE_OBJECT;
	}

	@Override
	public String getTypeDesc() {
		return "object";
	}

	@Override
	public BasicData parse(String v) {
		return null;
	}

	@Override
	public int compareTo(BasicData o) {
		// A null argument returns 1 before the Comparable check runs.
		if(o==null)
		{
			return 1;
		}
		if(!(this.value instanceof Comparable ))
		{
			throw new RuntimeException(this+" does not implements Comparable, it can not be compared ");
		}
		if(o instanceof AObject)
		{
			AObject ao = (AObject)o;
			// Raw Comparable cast, so wrapped values of unrelated classes can make this throw
			// ClassCastException.
			return ((Comparable)this.value).compareTo(ao.value);
		}
		throw new RuntimeException(o+" can not compared with "+this);
	}
	
	
	@Override
	public boolean equals(BasicData b) {
		if(b instanceof AObject)
		{
			return EqualUtil.getDefault().equals(this.value, ((AObject) b).value);
		}
		return false;
	}
	
	@Override
	public Object getObject() {
		return this.value;
	}

	@Override
	public boolean equals(Object b) {
		// Overrides BasicData.equals(Object), so a WeakResource or MatchForeverObject argument
		// gives false here rather than true.
		if(b instanceof AObject)
		{
			return EqualUtil.getDefault().equals(this.value, ((AObject) b).value);
		}
		return false;
	}
	
}
