package com.garvanix.common.ejb.manage.saas;

import com.garvanix.common.ejb.manage.EntityQuery;

/**
 * 设计目标：
 * <br>	1、用以针对有需要进行SAAS化的实体，统一处理 过滤查询条件的逻辑
 * <br>	2、对外提供getInSAASQueryPipe函数用以处理EntityQuery
 */
public interface ISAASEntityUtil {
	/**
	 * @param q
	 * @param clz
	 * @return 返回q经过SAAS处理
	 */
	public EntityQuery getInSAASQueryPipe(EntityQuery q, Class<?> clz);
}
