package com.garvanix.common.ejb.jmx;

import com.atomikos.datasource.pool.ConnectionPool;
import com.atomikos.icatch.admin.jmx.JmxTransactionService;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.management.IJMXQueryService;
import com.garvanix.common.management.IJMXServer;

import javax.management.ObjectName;
import javax.transaction.TransactionManager;

import org.osgi.service.component.ComponentContext;

@EasyService(noservice=true)
public class TsJMXService {
	@ESRef TransactionManager txManage;
	@ESRef	IJMXServer jmxServer;
	@ESRef	IJMXQueryService jmxQueryService;
	
	protected void activate(ComponentContext ctx)
	{
		JmxTransactionService  jmxTransactionService =
		new  JmxTransactionService();
		try {
		ObjectName oName=
		     new ObjectName("com.atomikos.icatch.jta:type=Transactions");
		jmxServer.getNativeMBeanServer().registerMBean(jmxTransactionService,oName);
		jmxServer.wrap2DMBean(ConnectionPool.poolBean);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
