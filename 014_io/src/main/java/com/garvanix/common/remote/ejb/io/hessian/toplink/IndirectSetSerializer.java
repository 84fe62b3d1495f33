/*
 * Writes a TopLink IndirectSet to Hessian. A loaded set is copied into a HashSet and written as a
 * plain collection. An unloaded set is written through the JavaSerializer base as an
 * UnAccessableSet holding the IndirectSet class name, so its contents are never read.
 */
package com.garvanix.common.remote.ejb.io.hessian.toplink;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.CollectionSerializer;
import com.caucho.hessian.io.JavaSerializer;
import com.garvanix.common.remote.core.UnAccessableSet;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import oracle.toplink.essentials.indirection.IndirectSet;

public class IndirectSetSerializer extends JavaSerializer{
	CollectionSerializer c = new CollectionSerializer();
	public IndirectSetSerializer(){
		// The base is built for UnAccessableSet because super.writeObject only ever receives the
		// placeholder.
		super(UnAccessableSet.class);
	}
	@Override
	public void writeObject(Object obj, AbstractHessianOutput out)
			throws IOException {
		IndirectSet is = (IndirectSet)obj;
		// Checked before addAll, which reads the set's contents.
		if(is.isInstantiated()){
			// A HashSet keeps no order, so elements may arrive in a different order from the
			// source set.
			Set set = new HashSet();
			set.addAll(is);
			c.writeObject(set, out);
		}else{
			// a lazy set that was never loaded is sent as a typed placeholder
			UnAccessableSet uset = new UnAccessableSet();
			uset.setType(IndirectSet.class.getName());
			super.writeObject(uset, out);
		}
	}
}
