/*
 * Reads back the UnAccessableList placeholder. When its type names IndirectList, the placeholder
 * becomes a new empty IndirectList whose value holder yields an empty Vector instead of loading.
 * Any other type is returned as the UnAccessableList itself. List-encoded and map-encoded input
 * both end in the same indirect helper, each with its own delegate.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;
import com.garvanix.common.remote.core.UnAccessableList;

import java.io.IOException;

import oracle.toplink.essentials.indirection.IndirectList;

public class UnAccessableListForEJBDeserializer extends JavaDeserializer{
	/**
	 * Used for list-encoded input.
	 */
	CollectionDeserializer d = new CollectionDeserializer(UnAccessableList.class);
	/**
	 * Used for map-encoded input, the form the JavaSerializer base in IndirectListSerializer
	 * writes the placeholder in.
	 */
	JavaDeserializer m = new JavaDeserializer(UnAccessableList.class);
	public UnAccessableListForEJBDeserializer(){
		super(IndirectList.class);
	}
	@Override
	public Object readList(AbstractHessianInput in, int length)
			throws IOException {
		return indirect((UnAccessableList)d.readList(in, length));
	}
	// the placeholder is written as a map (JavaSerializer): this is the method Hessian calls
	@Override
	public Object readMap(AbstractHessianInput in) throws IOException {
		return indirect((UnAccessableList)m.readMap(in));
	}
	// an unloaded TopLink list comes back as one
	private static Object indirect(UnAccessableList ua) {
		if(IndirectList.class.getName().equals(ua.getType())){
			IndirectList list = new IndirectList();
			// With false the holder returns an empty Vector, so reading the rebuilt list gives no
			// elements rather than an IllegalStateException.
			list.setValueHolder(ValueHolder.getInitValueHolder(false));
			return list;
		}
		// A placeholder whose type is null or names another class is passed on as is.
		return ua;
	}

}
