/*
 * Models an item with a bit-flag status word and a map of named child status lists, so a change
 * set can be described as a tree of these nodes. Each is* method tests one bit, except isNoOp,
 * which needs the whole word to be zero.
 */
package com.garvanix.common.ejb.manage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds an item together with its status flags: NOP (no operation), CREATE,
 * DELETE, UPDATE and DISCONNECT. The flags may be combined.
 */
public class EntityPropertityItemStatus implements Serializable {
	/**
	 * Each flag is a distinct power of two, so flags combine with |. For example, CREATE | UPDATE
	 * is 5120, for which isCreate and isUpdate both return true and isNoOp returns false.
	 */
	public final static int NOP = 0;
	public final static int CREATE = 1024;
	@Deprecated
	public final static int NEW = CREATE;
	public final static int DELETE = 2048;
	public final static int UPDATE = 4096;
	public final static int DISCONNECT = 16384;

	Object item;
	int status = 0;

	/**
	 * Starts as an empty map; setOpInfo may replace it with any map, null included.
	 */
	Map<String, List<EntityPropertityItemStatus>> opInfo = new HashMap<String, List<EntityPropertityItemStatus>>();

	public EntityPropertityItemStatus() {
	}

	public boolean isCreate() {
		if ((this.status & CREATE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isUpdate() {
		if ((this.status & UPDATE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isDelete() {
		if ((this.status & DELETE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isDisConnect() {
		if ((this.status & DISCONNECT) != 0) {
			return true;
		}
		return false;
	}

	public boolean isNoOp() {
		if (this.status == 0) {
			return true;
		}
		return false;
	}

	public EntityPropertityItemStatus(final Object item, final int status) {
		super();
		this.item = item;
		this.status = status;
	}

	public Object getItem() {
		return this.item;
	}

	public void setItem(final Object item) {
		this.item = item;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Map<String, List<EntityPropertityItemStatus>> getOpInfo() {
		return this.opInfo;
	}

	public void setOpInfo(
			final Map<String, List<EntityPropertityItemStatus>> opInfo) {
		this.opInfo = opInfo;
	}

}
