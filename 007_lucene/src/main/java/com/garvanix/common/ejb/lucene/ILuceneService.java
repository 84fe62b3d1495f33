package com.garvanix.common.ejb.lucene;

/**
 * 该服务接口用于记录数据及索引刷新数据更新索引服务
 * 
 * 
 */
public interface ILuceneService extends ILuceneIndexService,
		ILuceneSearcherService {

}
