/*
 * Writes UnAccessableSet values through Hessian's JavaSerializer; HessianBinding registers it for
 * exactly that class.
 */
package com.garvanix.common.remote.core.hessian;

import com.caucho.hessian.io.JavaSerializer;
import com.garvanix.common.remote.core.UnAccessableSet;

public class UnAccessableSetSerializer extends JavaSerializer {

	public UnAccessableSetSerializer() {
		super(UnAccessableSet.class);
	}
}
