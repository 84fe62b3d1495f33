/*
 * Answers per-entity SAAS questions from configuration: activate loads the SAASConfig entry, or an
 * empty default that leaves SAAS off, and caches its three name-keyed maps. Each check then looks
 * up the entity's class name. A class counts only when SAAS is on, the class has an entry, it
 * implements ISaasable and its flag is true. Activation must come before any lookup, since the
 * config and maps start null.
 */
package com.garvanix.common.ejb.manage.saas;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.log.ILog;
import com.garvanix.common.saas.ISaasable;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.Map;

import org.osgi.service.component.ComponentContext;

@EasyService
public class SAASContext implements ISAASContext {
	@ESRef private IEasyServiceConfAdmin configAdmin;
	
	@ESRef
	private ILog log;
	
	private SAASConfig saasConfig = null;
	private Map<String, Object> saasPersist = null;
	private Map<String, Object> saasQuery = null;
	private Map<String, Object> tenantFilterField = null;
	
	/**
	 * Wires the two services by hand from the given manager and then activates, for use outside
	 * container injection.
	 */
	public  void init(EasyServiceManagerImpMock esm){
		this.configAdmin = esm.getService(IEasyServiceConfAdmin.class, null);
		this.log = esm.getService(ILog.class, null);
		activate(null);
	}
	
	protected void activate(ComponentContext ctx) {
		this.saasConfig = configAdmin.get("SAASConfig",SAASConfig.class);
		if(this.saasConfig == null) {
			this.saasConfig = new SAASConfig();
		}
		
		Map[] map = saasConfig.cache();
		saasPersist = map[0];
		saasQuery = map[1];
		tenantFilterField = map[2];
		
		if(this.saasConfig.isEnableSAAS()){
			log.info("启动Cnebula SAAS上下文");
		}
		log.debug("SAAS化的配置如下：\n"+this.saasConfig.toString());
	}
	
	/**
	 * 输入clz，判断是否对提交进行SAAS处理
	 * @param clz
	 * @return true 当前clz需要进行SAAS维护
	 * <br>	false 当前clz无需进行SAAS维护（或没有公共配置）
	 */
	public boolean shouldAutoMaintainTenant(Class<?> clz) {
		if(!this.saasConfig.isEnableSAAS()) {
			return false;
		}else {
			String entityName = clz.getName();
			if(saasPersist.get(entityName) ==null) {
				log.debug("【"+entityName+"】没有进行SAAS化配置，将不进行SAAS持久化。");
				return false;//同时说明没有进行SAAS的持久化配置
			}else {
				if(!ISaasable.class.isAssignableFrom(clz)) {
					log.debug("【"+entityName+"】没有实现ISaasable接口，不能进行SAAS化。");
					return false;
				}
				return (boolean)saasPersist.get(entityName);
			}
		}
	}
	
	/**
	 * @param clz
	 * @return true 当前clz需要进行SAAS过滤
	 * <br>	false 当前clz无需进行SAAS过滤（或没有公共配置）
	 */
	public boolean shouldFilterEntityQuery(Class<?> clz) {
		if(!this.saasConfig.isEnableSAAS()) {
			return false;
		}else {
			String entityName = clz.getName();
			if(saasQuery.get(entityName) ==null) {
				log.debug("【"+entityName+"】没有进行SAAS化配置，将不进行SAAS化过滤查询。");
				return false;//同时说明没有进行SAAS的持久化配置
			}else {
				if(!ISaasable.class.isAssignableFrom(clz)) {
					log.debug("【"+entityName+"】没有实现ISaasable接口，不能进行SAAS化。");
					return false;
				}
				return (boolean)saasQuery.get(entityName);
			}
		}
	}
	
	@Override
	public String getTenantFilterField(Class<?> clz) {
		return (String) tenantFilterField.get(clz.getName());
	}
}
