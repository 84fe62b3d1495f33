/*
 * Deserializes Hessian input into a TopLink IndirectSet. The base is typed to IndirectSet, and
 * list-encoded input goes to a CollectionDeserializer that creates the IndirectSet and adds each
 * element read.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;

import java.io.IOException;

import oracle.toplink.essentials.indirection.IndirectSet;

public class IndirectSetDeserializer extends JavaDeserializer{
	CollectionDeserializer d = new CollectionDeserializer(IndirectSet.class);
	public IndirectSetDeserializer(){
		super(IndirectSet.class);
	}
	/**
	 * Hessian calls this for list-encoded data, which is how sets are sent; the stream's length is
	 * handed straight to the delegate.
	 */
	@Override
	public Object readList(AbstractHessianInput in, int length)
			throws IOException {
		return d.readList(in, length);
	}

}
