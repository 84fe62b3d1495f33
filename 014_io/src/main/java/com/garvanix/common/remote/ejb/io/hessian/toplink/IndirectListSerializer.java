/*
 * Writes a TopLink IndirectList to Hessian. A loaded list is copied into an ArrayList and written
 * as a plain collection. An unloaded list is written through the JavaSerializer base as an
 * UnAccessableList that carries the IndirectList class name, so its contents are never read.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.CollectionSerializer;
import com.caucho.hessian.io.JavaSerializer;
import com.garvanix.common.remote.core.UnAccessableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.toplink.essentials.indirection.IndirectList;

public class IndirectListSerializer extends JavaSerializer{
	CollectionSerializer c = new CollectionSerializer();
	public IndirectListSerializer(){
		// The base is built for UnAccessableList because super.writeObject is only used for the
		// placeholder.
		super(UnAccessableList.class);
	}
	@Override
	public void writeObject(Object obj, AbstractHessianOutput out)
			throws IOException {
		IndirectList is = (IndirectList)obj;
		// This is checked before size or addAll, which read the list's contents.
		if(is.isInstantiated()){
			// Sized from the loaded list, so a list of 3 elements becomes an ArrayList of capacity
			// 3 holding the same elements in the same order.
			List list = new ArrayList(is.size());
			list.addAll(is);
			c.writeObject(list, out);
		}else{
			// a lazy list that was never loaded is sent as a typed placeholder
			UnAccessableList ul = new UnAccessableList();
			ul.setType(IndirectList.class.getName());
			super.writeObject(ul, out);
		}
		    
		
	}


}
