/*
 * Decides whether two objects are the same entity by comparing their id member values with
 * EqualUtil's default comparer. It falls back to the objects' own equals when no id member is set
 * or reading the id throws, and prints the stack trace in the second case.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.reflect.IMember;
import com.garvanix.common.util.EqualUtil;
import com.garvanix.common.util.Equalor;

public class SingleTypeEntityEqualor implements Equalor {
	protected IMember versionProperty;
	protected IMember idProperty;
	public SingleTypeEntityEqualor(){
		
	}
	public SingleTypeEntityEqualor(IMember idProperty,IMember versionProperty){
		this.versionProperty=versionProperty;
		this.idProperty=idProperty;
	}
	public boolean equals(Object first, Object second) {
		if(idProperty!=null){
			try {
				return EqualUtil.getDefault().equals(idProperty.getValue(first), idProperty.getValue(second));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return first.equals(second);
	}

}
