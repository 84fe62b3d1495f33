/*
 * Stamps the current session user's tenant onto newly created entities before they are persisted.
 * On activation it asks the SAAS context which known entity classes need tenant maintenance,
 * registers itself as CRUD listener for each and remembers those classes. Before each CRUD event
 * it walks the operation tree recursively and sets the tenant on every CREATE item whose class was
 * registered.
 */
package com.garvanix.common.ejb.manage.saas;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.manage.EntityCRUDException;
import com.garvanix.common.ejb.manage.EntityPermissionExcuteStatus;
import com.garvanix.common.ejb.manage.EntityPropertityItemStatus;
import com.garvanix.common.ejb.manage.IEntityCRUDListener;
import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.saas.ISaasable;
import com.garvanix.common.saas.ITenant;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * 用以处理saas所能处理的entity持久化，自动维护其saas属性
 *
 */
@EasyService
public class SAASEntityCRUDListener implements IEntityCRUDListener {
	@ESRef(target = "(unit=#{umunit})")
	private IEntityCRUDService entityCRUDService;
	@ESRef private ISAASContext saasContext;
	/**
	 * Used as a set of registered classes; the value is always the key itself.
	 */
	private Map<Class<?>, Class<?>> tenantEntityMap = new HashMap<Class<?>, Class<?>>();
	
	protected void activate(ComponentContext context) {
		this.addSaasEntityListener();
	}
	
	private void addSaasEntityListener() {
		Collection<Class> persistence = entityCRUDService.getAllEntities();
		for (Class<?> clz : persistence) {
			if(saasContext.shouldAutoMaintainTenant(clz)) {
				entityCRUDService.registerEntityCRUDListener(clz.getName(), this);
				tenantEntityMap.put(clz, clz);
			}
		}
	}
	
	@Override
	public void afterCRUDEvent(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
	}

	@Override
	public void afterCRUDSuccessEvent(EntityPropertityItemStatus rootOpInfo,
			List<EntityPermissionExcuteStatus> permissionStatusForLog) throws EntityCRUDException {
	}

	@Override
	public void beforeCRUDEvent(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
		this.saasEntityPropertityItemStatus(rootOpInfo);
	}
	
	/**
	 * Returns null when nobody is logged in or the current user is not ISaasable, which makes the
	 * listener leave the operation untouched.
	 */
	private ITenant getTenantOfCurrentSeesion() {
		Object o = SessionContext.getCurrentUser();
		if(o == null) {
			return null;
		}
		
		if(!(o instanceof ISaasable)) {
			return null;
		}
		ISaasable saasUser = (ISaasable)o;
		return saasUser.getTenant();
	}
	
	private void saasEntityPropertityItemStatus(EntityPropertityItemStatus rootOpInfo) {
		ITenant tenant = this.getTenantOfCurrentSeesion();
		if(tenant == null) {
			return;
		}
		
		// Only CREATE items get a tenant; items with other statuses keep their value, but their
		// nested operations are still visited.
		if (rootOpInfo.getStatus() == EntityPropertityItemStatus.CREATE && this.isSAASEntity(rootOpInfo.getItem())) {
			ISaasable saasableEntity = (ISaasable)rootOpInfo.getItem();
			saasableEntity.setTenant(tenant);
		}
		// Nested operations are grouped by property name; each child status goes through this same
		// method, so a new parent and new children in one save all receive the tenant.
		Map<String, List<EntityPropertityItemStatus>> episMap = rootOpInfo.getOpInfo();
		if (episMap == null || episMap.isEmpty()) {
			return;
		}
		Iterator<String> iterator = episMap.keySet().iterator();
		while (iterator.hasNext()) {
			String propKey = iterator.next();
			List<EntityPropertityItemStatus> episList = episMap.get(propKey);
			if (episList == null || episList.size() == 0) {
				continue;
			}
			for (EntityPropertityItemStatus epis : episList) {
				this.saasEntityPropertityItemStatus(epis);
			}
		}
	}
	private boolean isSAASEntity(Object item) {
		// Matches the exact runtime class only, so an instance of a subclass of a registered
		// entity is not stamped.
		if(tenantEntityMap.get(item.getClass()) != null) {
			return true;
		}
		return false;
	}
	
}
