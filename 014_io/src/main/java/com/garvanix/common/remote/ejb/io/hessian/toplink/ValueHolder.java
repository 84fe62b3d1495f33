/*
 * Value holder for lazy collections rebuilt on the receiving side. It never reports itself
 * instantiated and ignores setValue. getValue returns an empty set or a new empty Vector, chosen
 * by isSet, but only once accessable is true, which only getInitValueHolder sets.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.garvanix.common.util.CollectionsUtils;

import java.io.Serializable;
import java.util.Vector;

import oracle.toplink.essentials.indirection.ValueHolderInterface;

public class ValueHolder implements ValueHolderInterface,Serializable{
	/**
	 * Transient, so a holder that goes through Java serialization comes back with false, and
	 * getValue then throws.
	 */
	transient boolean accessable=false;
	/**
	 * True for sets, false for lists; it decides which empty collection getValue returns.
	 */
	boolean isSet = false;
	public ValueHolder(){
	}
	public ValueHolder(boolean isSet){
		this.isSet = isSet;
	}
	public Object getValue() {
		// A holder made with either public constructor is not accessable, so this throws until
		// getInitValueHolder is used.
		if(!accessable){
			throw new IllegalStateException("can not access lazy collection which is not instantiated");
		}
		// IndirectList takes its value as a Vector
		return isSet?CollectionsUtils.EMPTY_SET:new Vector(CollectionsUtils.EMPTY_LIST);
	}

	public boolean isInstantiated() {
		// Always false, whatever has been read or set.
		return false;
	}

	/**
	 * Any value assigned here is dropped, so getValue keeps returning an empty collection.
	 */
	public void setValue(Object value) {
	}
	public static ValueHolder getInitValueHolder(boolean isSet){
		ValueHolder v = new ValueHolder(isSet);
		v.accessable = true;
		return v;
	}
}
