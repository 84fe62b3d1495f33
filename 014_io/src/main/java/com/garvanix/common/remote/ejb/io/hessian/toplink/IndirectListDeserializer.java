/*
 * Deserializes Hessian input into a TopLink IndirectList. The JavaDeserializer base is typed to
 * IndirectList, while list-encoded input goes to a CollectionDeserializer that builds the
 * IndirectList and fills it element by element.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;

import java.io.IOException;

import oracle.toplink.essentials.indirection.IndirectList;

public class IndirectListDeserializer extends JavaDeserializer{
	CollectionDeserializer d = new CollectionDeserializer(IndirectList.class);
	public IndirectListDeserializer(){
		super(IndirectList.class);
	}
	/**
	 * Hessian calls this for list-encoded data; the length comes from the stream and is passed
	 * through unchanged.
	 */
	public Object readList(AbstractHessianInput in, int length)throws IOException{
		return d.readList(in, length);
		
	}
}
