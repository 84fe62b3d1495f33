/*
 * Starts one Lucene/JPA service component for each persistence unit named in LuceneJPAConfig. On
 * activation it reads the config and calls the LuceneJPAMushUpService component factory once per
 * unit key. It passes that key as the "unit" property, and the new instance reads that property in
 * its own activate.
 */
package com.garvanix.common.ejb.ljmushup.imp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.lucene.LuceneJPAConfig;
import com.garvanix.common.log.ILog;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;

@EasyService
public class LuceneJPAComponentHelper {
	@ESRef(target = "(component.name=com.garvanix.common.ejb.ljmushup.imp.LuceneJPAMushUpService)")
	private ComponentFactory LNJPAComponentFactory;

	@ESRef
	private IEasyServiceConfAdmin confAdmin;
	@ESRef
	public static ILog log;

	protected void activate(ComponentContext context) {
		LuceneJPAConfig ljc = confAdmin.get(LuceneJPAConfig.class.getName(), LuceneJPAConfig.class);
		// With no config, or no units map, no service instance is created.
		if (ljc == null || ljc.getUnits() == null)
			return;
		Set<String> units = ljc.getUnits().keySet();
		for (String unit : units) {
			// A fresh dictionary is built for each unit, so each instance gets only its own unit
			// name.
			Dictionary<String, String> dic = new Hashtable<>();
			dic.put("unit", unit);
			LNJPAComponentFactory.newInstance(dic);
		}
	}
}
