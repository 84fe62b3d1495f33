/*
 * Writes a TopLink IndirectList as EJson. A null list or one already in refMap goes to the base
 * ObjectSerializer before any cast. A loaded list is written by the manager's List serializer. An
 * unloaded list is replaced by an anonymous IndirectList that reports itself empty and holds an
 * accessible list ValueHolder, and the base serializer writes that.
 */
package com.garvanix.common.remote.ejb.io.json.toplink;

import com.garvanix.common.remote.ejb.io.hessian.toplink.ValueHolder;
import com.garvanix.ejson.ObjectSerializer;

import java.util.IdentityHashMap;
import java.util.List;

import oracle.toplink.essentials.indirection.IndirectList;

public class IndirectListSerializer extends ObjectSerializer{

	@Override
	public String serialize(Object o, IdentityHashMap<Object, Integer> refMap) {
		// refMap is keyed by identity, so only this same list object, not an equal one, is sent to
		// the base.
		if(o==null||refMap.containsKey(o))return super.serialize(o, refMap);
		IndirectList is = (IndirectList)o;
		if(is.isInstantiated()){
			return manager.getSerializer(List.class).serialize(o, refMap);
		}else{
			// an unloaded lazy list is written as an empty placeholder
			IndirectList list = new IndirectList(){

				@Override
				public boolean isEmpty() {
					return true;
				}
				
				
			};
			// With false, a read of this copy's contents gives an empty Vector instead of an
			// IllegalStateException.
			list.setValueHolder(ValueHolder.getInitValueHolder(false));
			return super.serialize(list, refMap);
		}
	}
}
