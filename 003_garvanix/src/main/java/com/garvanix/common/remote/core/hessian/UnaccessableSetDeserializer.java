/*
 * Reads Hessian lists into UnAccessableSet for HessianBinding's factory by handing list input to a
 * CollectionDeserializer built for that class; other encodings fall to the JavaDeserializer
 * superclass.
 */
package com.garvanix.common.remote.core.hessian;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;
import com.garvanix.common.remote.core.UnAccessableSet;

import java.io.IOException;

public class UnaccessableSetDeserializer extends JavaDeserializer{
	CollectionDeserializer d = new CollectionDeserializer(UnAccessableSet.class);
	public UnaccessableSetDeserializer() {
		super(UnAccessableSet.class);
	}

	@Override
	public Object readList(AbstractHessianInput in, int length) throws IOException {
		// The cast makes a result of any other type fail here with ClassCastException.
		return (UnAccessableSet) d.readList(in, length);
	}
	
}
