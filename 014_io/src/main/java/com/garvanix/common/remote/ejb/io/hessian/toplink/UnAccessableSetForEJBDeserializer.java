/*
 * Reads back the UnAccessableSet placeholder. If its type names IndirectSet, the result is a new
 * empty IndirectSet whose holder returns an empty set. Any other type comes back as the
 * placeholder itself. Hessian list input and map input each have their own delegate, and both pass
 * the result through the shared indirect helper.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;
import com.garvanix.common.remote.core.UnAccessableSet;

import java.io.IOException;

import oracle.toplink.essentials.indirection.IndirectSet;

public class UnAccessableSetForEJBDeserializer extends JavaDeserializer{
	/**
	 * Used for list-encoded input.
	 */
	CollectionDeserializer d = new CollectionDeserializer(UnAccessableSet.class);
	/**
	 * Used for map-encoded input, as written by IndirectSetSerializer's JavaSerializer base for an
	 * unloaded set.
	 */
	JavaDeserializer m = new JavaDeserializer(UnAccessableSet.class);
	public UnAccessableSetForEJBDeserializer(){
		super(IndirectSet.class);
	}
	@Override
	public Object readList(AbstractHessianInput in, int length)
			throws IOException {
		return indirect((UnAccessableSet)d.readList(in, length));
	}
	// the placeholder is written as a map (JavaSerializer): this is the method Hessian calls
	@Override
	public Object readMap(AbstractHessianInput in) throws IOException {
		return indirect((UnAccessableSet)m.readMap(in));
	}
	// an unloaded TopLink set comes back as one
	private static Object indirect(UnAccessableSet rset) {
		if(IndirectSet.class.getName().equals(rset.getType())){
			IndirectSet set = new IndirectSet();
			// The true flag makes the holder return CollectionsUtils.EMPTY_SET instead of a
			// Vector.
			set.setValueHolder(ValueHolder.getInitValueHolder(true));
			return set;
		}
		// Placeholders of any other type, including a null type, are returned unchanged.
		return rset;
	}

}
