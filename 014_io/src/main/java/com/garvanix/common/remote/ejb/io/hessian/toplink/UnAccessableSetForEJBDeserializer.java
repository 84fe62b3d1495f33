package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;
import com.garvanix.common.remote.core.UnAccessableSet;

import java.io.IOException;

import oracle.toplink.essentials.indirection.IndirectSet;

public class UnAccessableSetForEJBDeserializer extends JavaDeserializer{
	CollectionDeserializer d = new CollectionDeserializer(UnAccessableSetForEJBDeserializer.class);
	public UnAccessableSetForEJBDeserializer(){
		super(UnAccessableSetForEJBDeserializer.class);
	}
	@Override
	public Object readList(AbstractHessianInput in, int length)
			throws IOException {
		UnAccessableSet rset = (UnAccessableSet)d.readList(in, length);
		if(IndirectSet.class.getName().equals(rset.getType())){
			IndirectSet set = new IndirectSet();
			set.setValueHolder(ValueHolder.getInitValueHolder(true));
			return set;
		}
		return rset;
	}

}
