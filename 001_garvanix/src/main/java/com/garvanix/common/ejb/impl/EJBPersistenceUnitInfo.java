/*
 * Wraps another PersistenceUnitInfo and hands every query to it unchanged, except addTransformer,
 * which does not reach the wrapped unit. Instead it registers the transformer with the shared
 * ClassFileTransformerProxy under the class loader given at construction, for the wrapped unit's
 * managed classes.
 */
package com.garvanix.common.ejb.impl;

import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

public class EJBPersistenceUnitInfo implements PersistenceUnitInfo {
	PersistenceUnitInfo pui;
	/**
	 * Loader under which transformers are registered; getClassLoader still returns the wrapped
	 * unit's loader.
	 */
	ClassLoader loader;

	public EJBPersistenceUnitInfo(PersistenceUnitInfo pui, ClassLoader loader)
	{
		this.pui = pui;
		this.loader = loader;
	}

	public void addTransformer(ClassTransformer transformer) {
		// The managed class list is read at call time, so a later change to the wrapped unit is
		// not seen by a transformer already registered.
		ClassFileTransformerProxy.getInstance().register(loader, transformer, this.getManagedClassNames());
	}

	public boolean excludeUnlistedClasses() {
		return pui.excludeUnlistedClasses();
	}

	public ClassLoader getClassLoader() {
		return pui.getClassLoader();
	}

	public List<URL> getJarFileUrls() {
		return pui.getJarFileUrls();
	}

	public DataSource getJtaDataSource() {
		return pui.getJtaDataSource();
	}

	public List<String> getManagedClassNames() {
		return pui.getManagedClassNames();
	}

	public List<String> getMappingFileNames() {
		return pui.getMappingFileNames();
	}

	public ClassLoader getNewTempClassLoader() {
		return pui.getNewTempClassLoader();
	}

	public DataSource getNonJtaDataSource() {
		return pui.getNonJtaDataSource();
	}

	public String getPersistenceProviderClassName() {
		return pui.getPersistenceProviderClassName();
	}

	public String getPersistenceUnitName() {
		return pui.getPersistenceUnitName();
	}

	public URL getPersistenceUnitRootUrl() {
		return pui.getPersistenceUnitRootUrl();
	}

	public Properties getProperties() {
		return pui.getProperties();
	}

	public PersistenceUnitTransactionType getTransactionType() {
		return pui.getTransactionType();
	}

}
