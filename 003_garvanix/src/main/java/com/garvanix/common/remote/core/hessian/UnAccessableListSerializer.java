/*
 * Writes UnAccessableList values through Hessian's JavaSerializer; HessianBinding registers it for
 * exactly that class.
 */
package com.garvanix.common.remote.core.hessian;

import com.caucho.hessian.io.JavaSerializer;
import com.garvanix.common.remote.core.UnAccessableList;

public class UnAccessableListSerializer extends JavaSerializer {

	public UnAccessableListSerializer() {
		super(UnAccessableList.class);
	}
}
