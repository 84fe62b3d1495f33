/*
 * One item to transfer: an object plus a status code.
 */
package com.garvanix.common.ejb.manage;

public interface ITransferUnit {
	/**
	 * Plain codes 1, 2 and 3, not bit flags: DELETE equals CREATE | MERGE, so codes must not be
	 * combined.
	 */
	public static final int CREATE = 0x01;
	public static final int MERGE = 0x02;
	public static final int DELETE = 0x03;

	int getStatus();

	Object getObject();
}
