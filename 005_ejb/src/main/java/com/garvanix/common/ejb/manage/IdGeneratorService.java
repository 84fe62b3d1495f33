package com.garvanix.common.ejb.manage;

/**
 * Id source keyed by a type string; load and save keep its sequences in the database.
 */
public interface IdGeneratorService {
public String getNextId(String type);
	public void refresh();

	/**
	 * Reads the generators from the database; a generator left dirty moves past the largest id stored.
	 */
	public void load();

	/**
	 * Stores the sequences: with dirty=true only the changed ones, which stay marked dirty (more ids may follow
	 * before the next save); with dirty=false all of them, marked clean.
	 */
	public void save(boolean dirty);
}
