/*
 * Gives entity metadata by class or entity name, plus an ordered list of entity classes, the
 * underlying class info pool and the whole class-to-info map.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.reflect.ClassInfoPool;

import java.util.List;
import java.util.Map;

/**
 * 获取Entity实体元信息的接口
 * 
 */

public interface IEntityInfoPool {
	public <T> EntityInfo<T> getEntityInfo(Class<T> oclass);
	public <T> EntityInfo<T> getEntityInfo(String entityName);
	public List<Class> getOrderedClasses();

	/**
	 * 取得类元信息池
	 * 
	 * @return
	 */
	public ClassInfoPool getClassInfoPool();
	
	/**
	 * 取得实体元信息映射表
	 * 
	 * @return
	 */
	public Map<Class, EntityInfo> getEntityInfoMap();
}
