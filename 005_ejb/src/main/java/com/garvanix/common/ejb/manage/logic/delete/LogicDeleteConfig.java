/*
 * Holds the logical-delete settings read from configuration: a global switch and a list of
 * per-entity entries, mapped from XML with one class child element per entry. toString and cache
 * both ignore the entries while the global switch is off. LogicDeleteContext turns cache() into
 * its lookup maps.
 */
package com.garvanix.common.ejb.manage.logic.delete;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有些数据/实体不能物理删除，许多重要的数据只能逻辑删除。Maintainable 已经设计了<code>短整形
 * <br>
 * lifeCycleStatus</code>状态范围，有<code>STATUS_LOGIC_DELETE</code>代表逻辑删除。
 * <br>
 * <br>
 * 本框架允许对某些实体进行逻辑删除和操作过滤。 <br>
 * 比如数据删除时，要进行逻辑删除，而且在页面上无法正常的查询到。
 * <br>
 * 这个仅仅是一个粒度控制的实体逻辑删除的Configration.
 * 
 * 
 * 
 */
public class LogicDeleteConfig {
	/**
	 * false:所有实体都不参与逻辑删除逻辑操作。
	 * */
	private boolean enable = false;

	/**
	 * Entries are later keyed by name, so when two entries share a name the last one wins in
	 * cache().
	 */
	private List<EntityLogicDeleteConfig> clzs = new ArrayList<EntityLogicDeleteConfig>();

	/**
	 * @return the enable
	 */
	public boolean isEnable() {
		return enable;
	}

	/**
	 * @param enable
	 *            the enable to set
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * @return the clzs
	 */
	@XMLMapping(childTag = "class", collectionStyle = CollectionStyleType.FLAT)
	public List<EntityLogicDeleteConfig> getClzs() {
		return clzs;
	}

	/**
	 * @param clzs
	 *            the clzs to set
	 */
	public void setClzs(List<EntityLogicDeleteConfig> clzs) {
		this.clzs = clzs;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("--enableLogicDelete = ").append(enable).append(";\n").toString());
		// While the switch is off, only the switch line is printed, even if entries exist.
		if (enable) {
			for (EntityLogicDeleteConfig eldc : clzs) {
				sb.append(new StringBuilder(eldc.toString()).append("\n").toString());

			}
		}
		return sb.toString();
	}

	/**
	 * 
	 * @return 两个配置的cache.
	 */
	public Map<String, Object>[] cache() {
		// Index 0 maps each entity name to its Boolean enable flag, and index 1 maps it to its
		// filter field; both stay empty while the global switch is off. For example, an enabled
		// entry named example.Order with field info gives {example.Order=true} and
		// {example.Order=info}.
		Map[] map = new HashMap[3];
		map[0] = new HashMap<String, Object>();
		map[1] = new HashMap<String, Object>();
		if (enable) {
			for (EntityLogicDeleteConfig eldc : clzs) {
				map[0].put(eldc.getName(), eldc.isEnable());
				map[1].put(eldc.getName(), eldc.getLogicDeleteFilterField());
			}
			return map;
		} else {
			return map;
		}
	}

}
