/*
 * On component activation, publishes Atomikos transaction monitoring over JMX. It registers a
 * JmxTransactionService MBean on the native MBean server, then walks each DataSource service
 * visible to the bundle and passes the Atomikos pool beans to jmxServer.wrap2DMBean. Any exception
 * is printed and swallowed, so activation does not fail. A failure during registration also skips
 * the data source loop.
 */
package com.garvanix.common.ejb.jmx;

import com.atomikos.icatch.admin.jmx.JmxTransactionService;
import com.atomikos.jdbc.AbstractDataSourceBean;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.IDataSourceService;
import com.garvanix.common.management.IJMXQueryService;
import com.garvanix.common.management.IJMXServer;

import javax.management.ObjectName;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@EasyService(noservice=true)
public class TsJMXService {
	@ESRef TransactionManager txManage;
	@ESRef	IJMXServer jmxServer;
	@ESRef	IJMXQueryService jmxQueryService;
	@ESRef	IDataSourceService dataSourceService; // its data sources are registered before it
	
	protected void activate(ComponentContext ctx)
	{
		JmxTransactionService  jmxTransactionService =
		new  JmxTransactionService();
		try {
		ObjectName oName=
		     new ObjectName("com.atomikos.icatch.jta:type=Transactions");
		jmxServer.getNativeMBeanServer().registerMBean(jmxTransactionService,oName);
		// stock Atomikos has no static pool bean: each pool's data source bean shows poolAvailableSize/poolTotalSize
		ServiceReference[] dsrs = ctx == null ? null : ctx.getBundleContext().getServiceReferences(DataSource.class.getName(), null);
		for (int i = 0; dsrs != null && i < dsrs.length; i++) {
			Object ds = ctx.getBundleContext().getService(dsrs[i]);
			if (ds instanceof AbstractDataSourceBean)
				jmxServer.wrap2DMBean(ds);
		}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
