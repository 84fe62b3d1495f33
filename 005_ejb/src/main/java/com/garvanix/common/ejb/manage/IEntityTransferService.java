/*
 * Applies ITransferUnit items, singly or as a list, and offers paged querying and counting of an
 * entity class by an EntityQuery tree.
 */
package com.garvanix.common.ejb.manage;

import java.util.Collection;
import java.util.List;

public interface IEntityTransferService {
	/**
	 * Import modes numbered 1 to 5; DEAFULT_IMPORT_TYPE is IMPORT_APPEND_ALL, which is 5.
	 */
	public static final int IMPORT_CREATE_ALL = 1;
	public static final int IMPORT_UPDATE_BASIC_ATTR = 2;
	public static final int IMPORT_UPDATE_ALL = 3;
	public static final int IMPORT_APPEND_RELATION = 4;
	public static final int IMPORT_APPEND_ALL = 5;
	public static final int DEAFULT_IMPORT_TYPE = IMPORT_APPEND_ALL;

	public <T extends ITransferUnit> void transfer(List<T> units);

	public <T extends ITransferUnit> void transfer(T unit);

	List<Object[]> query(Class entityClass, EntityQuery queryTreeRoot, Collection<SortFieldInfo> sortFields, List<String> returnFields, int numPerPage, int curPage);

	long queryCount(Class entityClass, EntityQuery queryTreeRoot);
}
