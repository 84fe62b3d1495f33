/*
 * TopLink server platform for the EasyService environment. Connections come from outside TopLink,
 * and transactions run through ESTransactionController on the JTA manager published by
 * TransactionManagerImp.
 */
package com.garvanix.common.ejb.impl.oracle.toplink.essentials;

import java.util.HashMap;
import java.util.Map;

import oracle.toplink.essentials.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.essentials.logging.JavaLog;
import oracle.toplink.essentials.logging.SessionLog;
import oracle.toplink.essentials.platform.server.ServerPlatformBase;

public class ESServerPlatform extends ServerPlatformBase {

	static String CALIS_ES_SERVER = "GarvaNix EasyService Server 1.0";
	
	static ESServerLog log;
	
	/**
	 * 由于toplink需要厂商，所以我们将 数据源的database字段转换为 TopLink 的识别名作为builder
	 */
	public static Map<String,String> dsConfigDatabase2ToplinkDatabase= new HashMap<String, String>();
	
	static{
		// Keys are lowercase database names from the data-source configuration; any other name has
		// no entry and yields null.
		dsConfigDatabase2ToplinkDatabase.put("oracle", "Oracle");
		dsConfigDatabase2ToplinkDatabase.put("postgresql" ,"PostgreSQL");
	}

	public ESServerPlatform(DatabaseSessionImpl newDatabaseSession) {
		super(newDatabaseSession);
		// Tells TopLink that connections are pooled outside it rather than by its own pool.
		newDatabaseSession.getLogin().useExternalConnectionPooling();
	}

	@Override
	public Class getExternalTransactionControllerClass() {
		return ESTransactionController.class;
	}

	public String getServerNameAndVersion() {
		return CALIS_ES_SERVER;
	}

	public SessionLog getServerLog() {
		// A new JavaLog is built on each call.
		return new JavaLog();
	}
	
}
