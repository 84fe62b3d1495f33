package com.garvanix.common.ejb.manage.saas;

/**
 * Answers, per entity class, whether tenant filtering and tenant upkeep apply, and which field
 * holds the tenant.
 */
public interface ISAASContext {

	/**
	 * @param clz
	 * @return true 当前clz需要进行SAAS过滤
	 * <br>	false 当前clz无需进行SAAS过滤（或没有公共配置）
	 */
	boolean shouldFilterEntityQuery(Class<?> clz);
	
	/**
	 * @param clz
	 * @return true 当前clz需要进行SAAS维护
	 * <br>	false 当前clz无需进行SAAS维护（或没有公共配置）
	 */
	boolean shouldAutoMaintainTenant(Class<?> clz);
	
	/**
	 * @param clz
	 * @return 实体clz中映射tenant的字段名
	 */
	String getTenantFilterField(Class<?> clz);
	
}
