/*
 * Extends the JPA EntityManager with Lucene operations for each entity class: getting the class's
 * Lucene service, building or refreshing its in-memory index, clearing the entity cache, and
 * running EntityQuery searches with paging.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.ejb.manage.EntityCRUDException;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

public interface ILuceneJPAMushUpService extends EntityManager {
	public Object getLuceneService(Class<?> clazz);
	public void buildAllLuceneRamIndexInUnit() throws Exception;
	public void rebuildLuceneRamIndex(Class<?> clazz)
			throws EntityCRUDException;
	/**
	 * Takes a list of fields to leave unrefreshed and a query that limits which entities are
	 * refreshed.
	 */
	public void refreshLuceneRamIndex(Class<?> clazz,
			List<String> notRefreshfields, EntityQuery eq)
			throws EntityCRUDException;
	public void clearEJBCache(Class<?> clazz);
	public void clearEJBCache();
	public <T> T querySingle(Class<T> clazz, EntityQuery eq)
			throws EntityCRUDException;
	public long queryCount(Class<?> clazz, EntityQuery _queryEQ)
			throws EntityCRUDException;
	/**
	 * Paged by firstResult and maxResults; each row comes back as an Object array.
	 */
	public List<Object[]> query(Class<?> clazz, EntityQuery _queryEQ,
			int firstResult, int maxResults) throws EntityCRUDException;
	/**
	 * Same paging as query, but each row comes back as an array of strings.
	 */
	public List<String[]> queryString(Class<?> clazz, EntityQuery _queryEQ,
			int firstResult, int maxResults) throws EntityCRUDException;
	/**
	 * Adds extra sort fields and limits each returned row to the named fields.
	 */
	public List<Object[]> query(Class<?> clazz, EntityQuery _queryEQ,
			Collection<SortFieldInfo> sortFields, List<String> fieldNames,
			int firstResult, int maxResults) throws EntityCRUDException;
	public List<String[]> queryString(Class<?> clazz, EntityQuery _queryEQ,
			Collection<SortFieldInfo> sortFields, List<String> fieldNames,
			int firstResult, int maxResults) throws EntityCRUDException;
}
