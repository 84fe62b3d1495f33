/*
 * Turns the filter field from the context into logical-delete filters, and marks entities as
 * deleted. Both filter methods take the field from the injected ILogicDeleteContext, append
 * .lifeCycleStatus and compare it with STATUS_LOGIC_DELETE. Neither method consults
 * shouldDoLogicDelete, so callers decide whether a filter applies.
 */
package com.garvanix.common.ejb.manage.logic.delete;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;
import com.garvanix.common.log.ILog;

@EasyService
public class LogicDeleteEntityUtil implements ILogicDeleteEntityUtil {
	private static final String EQUAL = "=";
	private static final String LIFE_CYCLE_STATUS = ".lifeCycleStatus";
	@ESRef
	ILogicDeleteContext LogicDeleteContext;
	@ESRef
	ILog log;

	@Override
	public EntityQuery getLogicDeleteFilterQuery(EntityQuery query, Class<?> clz) {
		EntityQuery filter = null;
		String someField = LogicDeleteContext.getLogincDeleteFilterField(clz);
		// Without a field, no filter is built and null is returned, so callers must handle a null
		// query.
		if (someField == null) {
			log.debug(new StringBuilder(clz.getName()).append("没有配置正确的逻辑删除过滤条件。").toString());
			return filter;
		}


		log.debug(new StringBuilder(clz.getName()).append("的逻辑删除过滤条件:").append(someField)
				.append(LIFE_CYCLE_STATUS).append(EQUAL).append(MaintainInfo.STATUS_LOGIC_DELETE)
				.toString());
		// For the default field, this passes an exact query on maintainInfo.lifeCycleStatus with
		// value 16 to EntityQuery.createNotQuery.
		filter = EntityQuery.createNotQuery(EntityQuery.createExactQuery(
				new StringBuilder(someField).append(LIFE_CYCLE_STATUS).toString(),
				MaintainInfo.STATUS_LOGIC_DELETE));
		return filter;
	}

	@Override
	public Object setEntityLogicDelete(Object o) {
		// Objects that are not Maintainable come back untouched. For Maintainable ones, the whole
		// status is overwritten rather than OR-ed, and getMaintainInfo must not return null.
		if (o instanceof Maintainable) {
			((Maintainable) o).getMaintainInfo().setLifeCycleStatus(MaintainInfo.STATUS_LOGIC_DELETE);
		}
		return o;
	}

	/**
	 * 适用于父子关系映射（多对一中）的逻辑删除过滤.
	 */
	@Override
	public String getLogicDeleteFilterString(Class<?> clz) {
		String someField = LogicDeleteContext.getLogincDeleteFilterField(clz);
		// With the default field this yields maintainInfo.lifeCycleStatus=16; String.valueOf turns
		// a null field into the text null.
		return new StringBuilder(String.valueOf(someField)).append(LIFE_CYCLE_STATUS).append(EQUAL)
				.append(MaintainInfo.STATUS_LOGIC_DELETE).toString();
	}

}
