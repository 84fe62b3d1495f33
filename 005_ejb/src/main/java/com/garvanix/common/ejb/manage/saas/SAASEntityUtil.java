/*
 * Narrows an entity query to the current user's tenant by ANDing an exact match on the entity's
 * configured tenant field with the caller's query. The query comes back unchanged when no field is
 * configured, the session user is not ISaasable or has no tenant, or the tenant id is null or
 * empty.
 */
package com.garvanix.common.ejb.manage.saas;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.log.ILog;
import com.garvanix.common.saas.ISaasable;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

@EasyService
public class SAASEntityUtil implements ISAASEntityUtil {
	@ESRef ISAASContext saasContext;
	@ESRef ILog log;

	/**
	 * Wires dependencies by hand from the given manager, for use outside container injection.
	 */
	public  void init(EasyServiceManagerImpMock esm){
		this.saasContext = esm.getService(ISAASContext.class, null);
		this.log = esm.getService(ILog.class, null);
	}
	
	@Override
	public EntityQuery getInSAASQueryPipe(EntityQuery q, Class<?> clz) {
		Object o = SessionContext.getCurrentUser();
		String someField = saasContext.getTenantFilterField(clz);
		if(someField == null) {
			log.debug(clz.getName()+"没有配置正确的SAAS化过滤条件。");
			return q;
		}
		log.debug(clz.getName()+"的SAAS化过滤条件:"+someField+".tenantId=?");
		
		String tenantID = null;
		if(o instanceof ISaasable) {
			if(((ISaasable)o).getTenant() == null) {
				return q;
			}
			tenantID = ((ISaasable)o).getTenant().getTenantId();
		}else {
			return q;
		}
		EntityQuery filter = null;
		// A null q yields the tenant match alone; the id only gates filtering, while the match
		// compares the field to the tenant object.
		if (tenantID != null && !"".equals(tenantID)) {
			if(q != null) {
				filter = EntityQuery.createAndQuery(q, EntityQuery.createExactQuery(someField, ((ISaasable)o).getTenant()));
			}else {
				filter = EntityQuery.createExactQuery(someField, ((ISaasable)o).getTenant());
			}
		}else {
			filter = q;
		}
		return filter;
	}
}
