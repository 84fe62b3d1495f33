/*
 * Each factory-created instance, on activation, takes its name from the component properties and
 * removes it from the ServiceStartGroup configuration's service list, logging the group's message
 * when the list becomes empty.
 */
package com.garvanix.common.conf.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.conf.IServiceGroupFacet;
import com.garvanix.common.log.ILog;
import com.garvanix.common.remote.IAdminService;

import org.osgi.service.component.ComponentContext;

@EasyService(componetfactory=true)
public class ServiceGroupFacetImp  implements IServiceGroupFacet{
	@ESRef IAdminService admin;
	@ESRef IEasyServiceConfAdmin confAdmin;
	@ESRef ILog log;
	String name;
	public String getName() {
		return name;
	}
	protected void  activate(ComponentContext context){
		this.name = (String) context.getProperties().get("name");
		
		// The conf admin caches the parsed object per point, so every instance removes from the
		// same shared collection.
		ServiceStartGroup ssg = confAdmin.get("ServiceStartGroup", ServiceStartGroup.class);
		if(ssg!=null){
			// once every service of the group is up, report the group's message
			ssg.getServices().remove(name);
			if(ssg.getServices().isEmpty()) log.info(ssg.getMessage());
		}
	}

}
