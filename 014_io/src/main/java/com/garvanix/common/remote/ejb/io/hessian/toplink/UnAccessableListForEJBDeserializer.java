package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.JavaDeserializer;
import com.garvanix.common.remote.core.UnAccessableList;

import java.io.IOException;

import oracle.toplink.essentials.indirection.IndirectList;

public class UnAccessableListForEJBDeserializer extends JavaDeserializer{
	CollectionDeserializer d = new CollectionDeserializer(UnAccessableList.class);
	public UnAccessableListForEJBDeserializer(){
		super(IndirectList.class);
	}
	@Override
	public Object readList(AbstractHessianInput in, int length)
			throws IOException {
		UnAccessableList ua = (UnAccessableList)d.readList(in, length);
		if(IndirectList.class.getName().equals(ua.getType())){
			IndirectList list = new IndirectList();
			list.setValueHolder(ValueHolder.getInitValueHolder(false));
			return list;
		}
		return ua;
	}

}
