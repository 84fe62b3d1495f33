/*
 * Declares the write side of a Lucene index service: objects are inserted, updated or deleted in
 * batches, then commit applies the pending changes, while optimize and clear act on the index as a
 * whole.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.manage.EntityQuery;

import java.io.IOException;
import java.util.List;

/**
 * 该服务接口用于记录数据及索引刷新数据更新索引服务
 * 
 * 
 */
public interface ILuceneIndexService {

	/**
	 * 将一批对象插入索引
	 * 
	 * @param objs
	 *            要插入的对象
	 */
	public void insert(Object[] objs) throws ConvertException, IOException;

	/**
	 * Deletion is offered in two forms: by the objects themselves, or by an EntityQuery that
	 * selects them.
	 */
	public void delete(List<? extends Object> objs) throws ConvertException,
			IOException;
	public void delete(EntityQuery query) throws ConvertException,
			IOException;

	public void update(Object[] objs) throws ConvertException, IOException;

	/**
	 * 提交索引变更
	 */
	public void commit() throws IOException;

	/**
	 * 索引优化
	 * 
	 * @throws IOException
	 */
	public void optimize() throws IOException;
	public void clear() throws IOException;
}
