/*
 * Answers every lookup with the one MyLogFactory created in the constructor and stored under this
 * class's class loader, whatever key is asked for.
 */
package com.garvanix.common.log.imp;

import java.util.Hashtable;

/**
 * 这个只是用来自动进行初始化的
 */
public class MHashtable extends Hashtable {

	@SuppressWarnings("unchecked")
	MHashtable() {
		super.put(this.getClass().getClassLoader(), new MyLogFactory());
	}

	@Override
	public synchronized Object get(Object k) {
		return super.get(this.getClass().getClassLoader());
	}

}
