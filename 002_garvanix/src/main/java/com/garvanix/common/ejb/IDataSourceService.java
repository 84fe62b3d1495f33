package com.garvanix.common.ejb;

import javax.naming.NamingException;
import javax.persistence.EntityManagerFactory;

import org.osgi.framework.Bundle;

/**
 * The data sources of conf/server.xml and the JPA persistence units of the EJB bundles.
 */
public interface IDataSourceService {

	/**
	 * @return the container EntityManagerFactory of the persistence unit, null if there is none
	 */
	EntityManagerFactory getEntityManagerFactory(String unit);

	/**
	 * Makes the persistence units of the bundle's META-INF/persistence.xml.
	 */
	void registerEJBBundle(Bundle b) throws NamingException;

	void unregisterEJBBundle(Bundle b) throws NamingException;
}
