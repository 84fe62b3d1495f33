package com.garvanix.common.ui.plugin;

import com.garvanix.common.ejb.relation.EntityInfoPoolService;

/**
 * What the console's plugins share: the server (host and port of its remote services) and the entity metadata.
 */
public class EntityCRUDClientHelper {
	protected String host;
	protected int port;
	protected EntityInfoPoolService pool;

	public EntityCRUDClientHelper(String host, int port, EntityInfoPoolService pool) {
		this.host = host;
		this.port = port;
		this.pool = pool;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public EntityInfoPoolService getPool() {
		return pool;
	}
}
