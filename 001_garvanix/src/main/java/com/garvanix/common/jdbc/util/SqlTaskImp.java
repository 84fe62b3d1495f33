/*
 * Runs each DBTransaction listed under a configuration point, each on a fresh connection from the
 * configured data source. It reports, per transaction name, either the Boolean from exec or the
 * Throwable it raised.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.jdbc.SqlTaskService;
import com.garvanix.common.log.ILog;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

@EasyService(properties={@Property(name="id", value="SqlTaskImp")})
public class SqlTaskImp implements SqlTaskService
{
	@ESRef(target="(type=simple)") protected Context jndictx;
	@ESRef protected IEasyServiceConfAdmin configAdmin;
	@ESRef protected ILog log;
	@ESRef(target="(namespace=com.garvanix.common.ejb.impl)") protected I18nService i18nService;
	public Map<String, Object> exec(String configPoint)
	{
		// An unknown configuration point yields an empty map.
		SqlTaskConfig cfg=configAdmin.get(configPoint, SqlTaskConfig.class);
		Map<String, Object> rt=new HashMap<String, Object>();
		if(cfg==null)
			return rt;
		Connection c=null;
		for(DBTransaction t : cfg.getDbTransactionList())
			try
			{
				// Each transaction gets log, i18n and resolved file paths before running. A
				// failure is logged and stored, and later transactions still run. Equal names
				// overwrite earlier results.
				t.setLog(log);
				t.setI18nService(i18nService);
				t.fixSrcList(configAdmin.getConfRoot());
				rt.put(t.getName(), t.exec(c=cfg.getDatasource().getConnection()));
			} catch (Throwable e)
			{
				log.error(i18nService.getFormattedString("SqlTask.exec_fail", t.name), e);
				rt.put(t.getName(), e);
			} finally
			{
				SqlTools.closeConnection(c);
			}
		return rt;
	}
}
