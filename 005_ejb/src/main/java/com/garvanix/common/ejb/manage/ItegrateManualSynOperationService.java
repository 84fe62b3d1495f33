/*
 * An OSGi component-factory operation service that calls op on an IEntityCRUDService for each id
 * it is given. activate fixes the persistence unit from the component properties, and the first
 * doOperationByIds call uses that unit to look up the CRUD service through the injected service
 * manager, then keeps it for later calls.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.manage.perm.Operation;
import com.garvanix.common.es.IEasyServiceManager;

import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;

@EasyService(componetfactory = true, interfaces = { IAdvancedOperationService.class })
public class ItegrateManualSynOperationService implements IAdvancedOperationService {

	protected String unit;
	protected IEntityCRUDService entityCRUDService;
	@ESRef
	protected IEasyServiceManager easyServiceManager;

	public void doOperationByIds(Class type, List ids, Operation operation, Map<String, Object> userInputMap)
			throws EntityCRUDException {
		// The lookup runs once and is cached. Its filter selects the service whose unit property
		// matches, for example (unit=DEFAULT_EMF) when no unit was configured, so activate must
		// have run first.
		if (entityCRUDService == null) {
			entityCRUDService = (IEntityCRUDService) easyServiceManager.getService(this.getClass(), null,
					IEntityCRUDService.class.getName(), new StringBuilder("(unit=").append(unit).append(")").toString());
		}
		// Every element must be a String; because the cast is unchecked, any other element type
		// fails with ClassCastException inside this loop.
		for (String s : (List<String>) ids) {
			entityCRUDService.op(s);
		}
	}

	protected void activate(ComponentContext context)
			throws NamingException, ClassNotFoundException, InvalidSyntaxException {
		unit = (String) context.getProperties().get("unit");
		// A missing or empty unit property both fall back to DEFAULT_EMF.
		if (unit == null || unit.length() == 0) {
			unit = "DEFAULT_EMF";
		}
	}
}
