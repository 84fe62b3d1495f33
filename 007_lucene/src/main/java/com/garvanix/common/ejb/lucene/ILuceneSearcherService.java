package com.garvanix.common.ejb.lucene;

import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * 该服务接口用于记录数据及索引刷新数据更新索引服务
 * 
 * 
 */
public interface ILuceneSearcherService {

	/**
	 * 通过EntityQuery进行复杂查询,返回指定的列数据
	 * 
	 * @param eq
	 *            过滤条件及排序信息
	 * @param fields
	 *            指定的字段列表
	 * @param firstResult
	 *            翻页起始位置
	 * @param maxResults
	 *            最大返回数目
	 * @return 符合条件数据数组的集合
	 * @throws IOException
	 */
	public List<Object[]> query(EntityQuery eq, List<String> fields,
			int firstResult, int maxResults) throws IOException;

	/**
	 * 通过EntityQuery以及附加的sortFields进行复杂查询,返回指定的列数据
	 * 
	 * @param eq
	 *            过滤条件及排序信息
	 * @param sortFields
	 *            附加排序条件字段列表
	 * @param fields
	 *            指定的字段列表
	 * @param firstResult
	 *            翻页起始位置
	 * @param maxResults
	 *            最大返回数目
	 * @return 符合条件数据数组的集合
	 * @throws IOException
	 */
	public List<Object[]> query(EntityQuery eq,
			Collection<SortFieldInfo> sortFields, List<String> fields,
			int firstResult, int maxResults) throws IOException;
	
	/**
	 * Same as the sortFields query above, but it takes no field list.
	 */
	public List<Object[]> query(EntityQuery eq,
			Collection<SortFieldInfo> sortFields, 
			int firstResult, int maxResults) throws IOException;

	/**
	 * 通过EntityQuery进行复杂查询,返回指定的列数据
	 * 
	 * @param eq
	 *            过滤条件及排序信息
	 * @param fields
	 *            指定的字段列表
	 * @param firstResult
	 *            翻页起始位置
	 * @param maxResults
	 *            最大返回数目
	 * @return 符合条件数据字符串数组的集合
	 * @throws IOException
	 */
	public List<String[]> queryString(EntityQuery eq, List<String> fields,
			int firstResult, int maxResults) throws IOException;

	/**
	 * 通过EntityQuery以及附加的sortFields进行复杂查询,返回指定的列数据
	 * 
	 * @param eq
	 *            过滤条件及排序信息
	 * @param sortFields
	 *            附加排序条件字段列表
	 * @param fields
	 *            指定的字段列表
	 * @param firstResult
	 *            翻页起始位置
	 * @param maxResults
	 *            最大返回数目
	 * @return 符合条件数据字符串数组的集合
	 * @throws IOException
	 */
	public List<String[]> queryString(EntityQuery eq,
			Collection<SortFieldInfo> sortFields, List<String> fields,
			int firstResult, int maxResults) throws IOException;
	
	/**
	 * 对象是否存在于索引中
	 * @param entity 判定存不存在于索引内的Entity
	 * @return true/false 存在或者不存在
	 */
	public boolean exists(Object entity) throws IOException;

	/**
	 * 通过EntityQuery以及附加的sortFields进行复杂查询
	 * 
	 * @param eq
	 *            过滤条件及排序信息
	 * @param sortFields
	 *            附加排序条件字段列表
	 * @param firstResult
	 *            翻页起始位置
	 * @param maxResults
	 *            最大返回数目
	 * @return 符合条件数据字符串数组的集合
	 * @throws IOException
	 */
	public List<String[]> queryString(EntityQuery eq,
			Collection<SortFieldInfo> sortFields, 
			int firstResult, int maxResults) throws IOException;

	/**
	 * Each mapping's target is a field name of the index, the name
	 * LuceneIndexConfig.getFieldMapping looks a mapping up by.
	 */
	public List<FieldMapping> getFieldMappingList();
	/**
	 * Counts the matches of the query. It takes no firstResult or maxResults, so paging does not
	 * limit the count.
	 */
	public long queryCount(EntityQuery _queryEQ) throws IOException;
}
