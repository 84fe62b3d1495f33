/*
 * Decides, for each entity class, whether logical deletion applies and which embedded field holds
 * its status. activate, run by the container or through init, loads LogicDeleteConfig from the
 * configuration admin and splits it into two name-keyed maps via cache(). shouldDoLogicDelete and
 * getLogincDeleteFilterField read only those maps, so a configuration change takes effect only
 * when activate runs again.
 */
package com.garvanix.common.ejb.manage.logic.delete;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.manage.Maintainable;
import com.garvanix.common.log.ILog;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * 因为有些实体不能物理删除，需要进行逻辑删除，一般来讲是Maintainable。
 * <br>
 * 已经存在了maintainInfo的字段，逻辑删除时将其lifeCycleStatus设为逻辑删除状态.
 */
@EasyService
public class LogicDeleteContext implements ILogicDeleteContext {
	@ESRef
	private IEasyServiceConfAdmin configAdmin;
	@ESRef
	private ILog log;
	/**
	 * 定位具体实体的开关配置
	 */
	private LogicDeleteConfig logicDeleteConfig = null;

	/**
	 * 启动对实体进行逻辑删除配置，提升查询效率.
	 */
	private Map<String, Object> enableEntity = null;

	private Map<String, Object> logicDeleteFilterField = null;

	/**
	 * Takes the dependencies from a mock service manager instead of injection, then runs activate,
	 * which ignores its context argument. It must therefore run before any query.
	 */
	public void init(EasyServiceManagerImpMock esm) {

		log = esm.getService(ILog.class, null);
		configAdmin = esm.getService(IEasyServiceConfAdmin.class, null);
		activate(null);
	}

	@SuppressWarnings("unchecked")
	protected void activate(ComponentContext ctx) {
		// A missing configuration falls back to a default instance, which is disabled and has no
		// entries, so every shouldDoLogicDelete call then returns false.
		logicDeleteConfig = configAdmin.get("LogicDeleteConfig", LogicDeleteConfig.class);
		if (logicDeleteConfig == null) {
			logicDeleteConfig = new LogicDeleteConfig();
		}
		Map[] map = logicDeleteConfig.cache();
		enableEntity = (Map<String, Object>) map[0];
		logicDeleteFilterField = (Map<String, Object>) map[1];
		if (logicDeleteConfig.isEnable()) {
			log.info("启动Cnebula 逻辑删除上下文");
		}

		log.debug(new StringBuilder("逻辑删除的配置如下：\n").append(logicDeleteConfig.toString()).toString());
	}

	/**
	 * The checks run in order: the global switch, then a per-class entry keyed by fully qualified
	 * class name, then the Maintainable type. Only after all three does the entry's own flag
	 * decide. For example, a configured class that does not implement Maintainable gets false even
	 * with enable=true.
	 */
	public boolean shouldDoLogicDelete(Class clz) {
		if (!logicDeleteConfig.isEnable()) {
			return false;
		}
		String entityName = clz.getName();
		if (enableEntity.get(entityName) == null) {
			log.debug(
					new StringBuilder("【").append(entityName).append("】没有进行逻辑删除配置，将不进行逻辑删除过滤查询。").toString());
			return false;
		}
		if (!Maintainable.class.isAssignableFrom(clz)) {
			log.debug(new StringBuilder("【").append(entityName).append("没有实现Maintainable接口，不能进行逻辑删除。").toString());
			return false;
		}

		return (Boolean) enableEntity.get(entityName);
	}

	public String getLogincDeleteFilterField(Class<?> clz) {
		String filterField = (String) logicDeleteFilterField.get(clz.getName());
		// Classes without an entry, including every class while the global switch is off, fall
		// back to maintainInfo, so this method never returns null.
		if (filterField == null) {
			filterField = EntityLogicDeleteConfig.DEFAULT_FILTER_FIELD;
		}
		return filterField;
	}

}
