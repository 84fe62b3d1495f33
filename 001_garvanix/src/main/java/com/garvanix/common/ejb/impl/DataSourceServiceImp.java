/*
 * Builds pooled JDBC data sources from configuration when activated, binds each in JNDI and
 * registers it as a service, then creates JPA entity manager factories on demand for the
 * persistence units that bundles declare against those data sources. activate reads
 * DataSourceConfigList, loads drivers through per-directory URLClassLoaders, and records each
 * built DataSource with its config in dsMap. registerEJBBundle finds a bundle's
 * META-INF/persistence.xml files, and registerPersistenceUnit uses dsMap to add TopLink properties
 * before creating and binding each factory. Component instances are tracked per bundle so that
 * unregisterEJBBundle can dispose them, and registerEJBBundle relies on activate having set
 * dataSourceConfigList.
 */
package com.garvanix.common.ejb.impl;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.IDataSourceService;
import com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESServerPlatform;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.jdbc.util.JDBCUtils;
import com.garvanix.common.log.ILog;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;
import com.garvanix.osgi.es.util.MultiBundleClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import oracle.toplink.essentials.PersistenceProvider;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

@EasyService(immediate = true)
public class DataSourceServiceImp implements IDataSourceService {

	@ESRef
	IEasyServiceConfAdmin ca;
	@ESRef
	ILog log;
	@ESRef(target = "(type=simple)")
	Context jndictx;
	@ESRef(target = "(component.factory=javax.persistence.EntityManagerFactory_ES_Factory)")
	ComponentFactory cf;
	@ESRef(target = "(namespace=com.garvanix.common.ejb.impl)")
	I18nService i18nService;
	@ESRef
	TransactionManager txm;
	@ESRef
	UserTransaction utx;

	/**
	 * Stays null until the first registerEJBBundle call, which creates it together with puiMap,
	 * emfMap and emfComponetMap.
	 */
	PersistenceProvider provider;
	Map<String, PersistenceUnitInfo> puiMap;
	/**
	 * Keys are the DataSource instances built in activate; registerPersistenceUnit looks up a
	 * unit's JTA data source here to reach its config.
	 */
	Map<DataSource, DataSourceConfig> dsMap = new HashMap<DataSource, DataSourceConfig>();
	Map<String, EntityManagerFactory> emfMap;
	Map<Bundle, List<ComponentInstance>> emfComponetMap;
	/**
	 * Driver class loaders, stored under the library path after any relative path has been made
	 * absolute.
	 */
	Map<String, ClassLoader> driverClassLoaderMap = new HashMap<String, ClassLoader>();
	Bundle bundle;
	DataSourceConfigList dataSourceConfigList;

	/**
	 * Returns the instance already registered with the mock service manager; otherwise wires the
	 * dependencies from that manager by hand, activates and registers a new one, and wraps any
	 * failure in a RuntimeException.
	 */
	public static DataSourceServiceImp getMock() {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		DataSourceServiceImp imp = (DataSourceServiceImp) esm.getService(
				IDataSourceService.class, null);
		if (imp == null) {
			imp = new DataSourceServiceImp();

			try {
				UserTransaction utx = UserTransactionImp.getMock();

				imp.utx = utx;
				imp.ca = esm.getService(
						IEasyServiceConfAdmin.class, null);
				imp.i18nService = esm.getService(
						I18nService.class,
						"(namespace=com.garvanix.common.ejb.impl)");
				imp.txm = esm.getService(
						TransactionManager.class, null);
				imp.jndictx = esm.getService(Context.class, null);
				imp.log = esm.getService(ILog.class, null);
				// Passing null leaves bundle null, so each data source is registered with the mock
				// manager rather than a bundle context.
				imp.activate(null);
			} catch (Throwable e) {
				throw new RuntimeException(
						"can not create DataSourceServiceImp", e);
			}

			imp = (DataSourceServiceImp) esm.registerService(
					IDataSourceService.class.getName(), null, imp);
			esm.registerService(IDataSourceService.class.getName(), null, imp);
		}

		return imp;
	}

	// Windows drive letter path or Unix root path
	public boolean isAbsolutePath(String path) {
		// "C:\lib" is absolute through the ':' at index 1, "/opt/lib" through the leading '/',
		// while "lib/ora" and "" are not.
		if ((path.length() > 1 && path.charAt(1) == ':')
				|| (path.length() > 0 && path.charAt(0) == '/'))
			return true;

		return false;
	}

	protected void activate(ComponentContext context) {
		try {
			if (context != null)
				bundle = context.getBundleContext().getBundle();

			// Kept in a field as well, because registerEJBBundle reads its black-listed bundles
			// later.
			DataSourceConfigList dcfgList = dataSourceConfigList = ca
					.get(IDataSourceService.class, DataSourceConfigList.class);

			List<DBMonitorable> dbmonitors = new ArrayList<DBMonitorable>();
			// Largest cpfreq among the monitored data sources; it becomes the period of the single
			// trace timer.
			int maxmfreq = 0;

			if (dcfgList != null) {
				for (DataSourceConfig dcfg : dcfgList.getDataSources()) {
					try {
						// A config without a library path is skipped with a warning and the loop
						// moves on to the next one.
						if (dcfg.dirverClassLibPath == null) {
							this.log.warn(i18nService
									.getFormattedString(
											"DataSourceService.lackstmt",
											new String[] { dcfg.toString(),
													"dirverClassLibPath" }));
							continue;
						}
						
						log.info(i18nService.getFormattedString("DataSourceService.start",new String[]{dcfg.toString()}));

						ClassLoader driverClassLoader = driverClassLoaderMap
								.get(dcfg.dirverClassLibPath);
						if (driverClassLoader == null) {
							// A relative path such as "drivers/ora" is resolved against the
							// configuration root, and the config itself is changed to hold the
							// absolute path.
							if (!isAbsolutePath(dcfg.dirverClassLibPath))
								dcfg.dirverClassLibPath = ca.getConfRoot()
										.getAbsolutePath()
										+ File.separator
										+ dcfg.dirverClassLibPath;

							File libRoot = new File(dcfg.dirverClassLibPath);
							// list() returns null when the path is not a readable directory, which
							// skips the config; otherwise every entry in the directory becomes a
							// class path URL.
							String[] driverClassPaths = libRoot.list();

							if (driverClassPaths == null) {
								this.log.warn(i18nService
										.getFormattedString(
												"DataSourceService.lackstmt",
												new String[] {
														dcfg.toString(),
														"jdbc driver class" }));
								continue;
							}

							URL[] driverClassPathURLs = new URL[driverClassPaths.length];
							for (int i = 0; i < driverClassPathURLs.length; i++)
								driverClassPathURLs[i] = new File(libRoot,
										driverClassPaths[i]).toURL();

							driverClassLoader = new URLClassLoader(
									driverClassPathURLs, getClass()
											.getClassLoader());

							driverClassLoaderMap.put(dcfg.dirverClassLibPath,
									driverClassLoader);
						}

						DataSource ds = null;

						// The XA bean is used only for an Oracle config marked XA; any other
						// config, XA or not, takes the non-XA branch.
						if (dcfg.isXads()
								&& JDBCUtils.DBTYPE_ORACLE.equals(dcfg.getType())) {
							AtomikosDataSourceBean xds = null;

							// A positive cpfreq selects the monitorable wrapper, whose message the
							// timer logs periodically.
							if (dcfg.cpfreq > 0) {
								xds = new AtomikosDataSourceBeanWraper();
								dbmonitors
										.add((AtomikosDataSourceBeanWraper) xds);
								maxmfreq = Math.max(maxmfreq, dcfg.cpfreq);
							} else {
								xds = new AtomikosDataSourceBean();
							}

							xds.setUniqueResourceName(dcfg.getJndiName());

							xds.setXaDataSourceClassName("oracle.jdbc.xa.client.OracleXADataSource");
							Properties p = new Properties();
							p.setProperty("user", dcfg.getUser());
							p.setProperty("password", dcfg.getPassword());
							p.setProperty("URL", dcfg.getURL());
							xds.setXaProperties(p);
							xds.setMaxPoolSize(dcfg.getMaxConnections());
							xds.setMinPoolSize(dcfg.getMinConnections());
							// Atomikos reads this timeout in seconds.
							xds.setBorrowConnectionTimeout(300);

							// A null or empty test query falls back to the ping SQL that JDBCUtils
							// gives for the database type.
							if (dcfg.getTestQuery() == null
									|| "".equals(dcfg.getTestQuery()))
								xds.setTestQuery(JDBCUtils
										.getPingSql(dcfg.getType()));
							else
								xds.setTestQuery(dcfg.getTestQuery());

							ds = xds;
							
							// The context class loader points at the driver loader while the
							// driver class is loaded and the pool initialised, and the finally
							// block restores it even when init throws.
							ClassLoader loader = Thread.currentThread().getContextClassLoader();
							try
							{
								Thread.currentThread().setContextClassLoader(driverClassLoader);
								// Loading the class here throws before init when it is absent from
								// the library directory.
								driverClassLoader.loadClass(xds.getXaDataSourceClassName()).newInstance();
								xds.init();
							}finally
							{
								Thread.currentThread().setContextClassLoader(loader);
							}
						} else {
							AtomikosNonXADataSourceBean nxads = null;

							if (dcfg.cpfreq > 0) {
								nxads = new AtomikosNonXADataSourceBeanWraper();
								dbmonitors
										.add((AtomikosNonXADataSourceBeanWraper) nxads);
								maxmfreq = Math.max(maxmfreq, dcfg.cpfreq);
							} else {
								nxads = new AtomikosNonXADataSourceBean();
							}
							nxads.setUniqueResourceName(dcfg.getJndiName());
							nxads.setUser(dcfg.getUser());
							nxads.setPassword(dcfg.getPassword());
							nxads.setReadOnly(false);
							nxads.setUrl(dcfg.getURL());
							nxads.setDriverClassName(dcfg.getDriver());
							nxads.setMaxPoolSize(dcfg.getMaxConnections());
							nxads.setMinPoolSize(dcfg.getMinConnections());
							nxads.setBorrowConnectionTimeout(300);

							if (dcfg.getTestQuery() == null
									|| "".equals(dcfg.getTestQuery()))
								nxads.setTestQuery(JDBCUtils
										.getPingSql(dcfg.getType()));
							else
								nxads.setTestQuery(dcfg.getTestQuery());

							ds = nxads;
							ClassLoader loader = Thread.currentThread().getContextClassLoader();
							try
							{
								Thread.currentThread().setContextClassLoader(driverClassLoader);
								driverClassLoader.loadClass(dcfg.getDriver()).newInstance();
								nxads.init();
							}finally
							{
								Thread.currentThread().setContextClassLoader(loader);
							}
						}

						// rebind replaces any object already bound under this JNDI name.
						jndictx.rebind(dcfg.getJndiName(), ds);

						// The "name" property holds the JNDI name, so consumers can filter
						// services with "(name=...)".
						Hashtable<String, String> dic = new Hashtable<String, String>();
						dic.put("name", dcfg.getJndiName());
						if (bundle != null) {
							context.getBundleContext().registerService(
									DataSource.class.getName(), ds, dic);
						} else {
							EasyServiceManagerImpMock.getMock().registerService(DataSource.class.getName(),
									"(name=" + dcfg.getJndiName() + ")", ds);
									
						}
						// Only a data source that initialised and was bound gets here; any failure
						// goes to the catch below, is logged as fatal, and leaves later configs
						// unaffected.
						this.dsMap.put(ds, dcfg);
						log.info(i18nService.getFormattedString("DataSourceService.complete",new String[]{dcfg.toString()}));
					} catch (Throwable e) {
						this.log.fatal(i18nService
								.getFormattedString(
										"DataSourceService.failure",
										new String[] { dcfg.toString() }), e);
					}
				}
			}

			// configurations name these data sources by their JNDI names
			EasyConverter.getDefaultInstance().getStringConvertSpace().register(DataSource.class, new DataSourceConverter(jndictx, dsMap));

			// With cpfreq values of 30 and 60 a single timer logs every monitor every 60 seconds,
			// its first run coming one period after activation.
			if (dbmonitors.size() > 0) {
				log.info("启用EasyService Connection Trace Timer，打印频率为" + maxmfreq
						+ "s");
				Timer dbmt = new Timer(
						"EasyService Connection Trace Timer");
				dbmt.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						for (DBMonitorable dbm : dbmonitors) {
							DataSourceServiceImp.this.log.info(dbm
									.getMonitorMessage());
						}
					}

				}, maxmfreq * 1000L, maxmfreq * 1000L);
			}
		} catch (Exception e) {
			// Errors outside the per-config loop, such as reading the configuration, are printed
			// and activation still returns normally.
			e.printStackTrace();
		}
	}

	private String getUniqueResourceNameForDataSource(DataSourceConfig dcfg) {
		// With user "app", host "db1", port 1521 and database "orcl" this gives
		// "app@db1:1521:orcl".
		return dcfg.getUser() + "@" + dcfg.getHost() + ":" + dcfg.getPort()
				+ ":" + dcfg.getDatabase();
	}

	protected void deactivate(ComponentContext context) {
	}

	/**
	 * Synchronized so that the lazy setup and the per-bundle check run for one bundle at a time;
	 * bundles whose symbolic name is black-listed are ignored.
	 */
	public synchronized void registerEJBBundle(Bundle b) throws NamingException
	{		
		if(dataSourceConfigList.getBlackBundles().contains(b.getSymbolicName()))
		{
			return;
		}
		
		if (provider == null) {
			provider = new PersistenceProvider();
			puiMap = new HashMap<String, PersistenceUnitInfo>();
			emfMap = new HashMap<String, EntityManagerFactory>();
			emfComponetMap = new HashMap<Bundle, List<ComponentInstance>>();
		}

		// A bundle returns here once it has an entry, which registerPersistenceUnit creates as
		// soon as it handles a unit, so a bundle without units is scanned again on every call.
		if (emfComponetMap.get(b) != null) {
			return;
		}

		// Resolves classes from bundle b and from this service's bundle, with the current context
		// class loader as parent.
		MultiBundleClassLoader loader = new MultiBundleClassLoader(new URL[0],
				Thread.currentThread().getContextClassLoader(), b,
				new ArrayList<Bundle>());
		loader.addBundle(bundle);
		Set<URL> persistenceXmls = new HashSet<URL>();
		Enumeration<URL> urls = null;

		// An IOException leaves urls null, so nothing is registered for the bundle.
		try {
			urls = b.getResources("META-INF/persistence.xml");
		} catch (IOException e) {
		}

		if (urls != null) {
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				persistenceXmls.add(url);
			}
		}

		registerPersistenceUnit(b, loader, persistenceXmls);
	}

	private void registerPersistenceUnit(Bundle b, MultiBundleClassLoader loader,
			Set<URL> persistenceXmls) {
		// Each persistence.xml fails on its own: an exception logs a warning and skips that file's
		// remaining units, while units already created stay registered.
		for (URL xml : persistenceXmls) {
			try {
				List<PersistenceUnitInfoImp> puiList = null;
				puiList = PersistenceUnitInfoImp.getPersistenceUnitInfo(xml);
				for (PersistenceUnitInfoImp pui : puiList) {
					// A unit that lists no managed classes receives every managed class found in
					// the bundle.
					if (pui.getManagedClassNames().isEmpty())
						pui.setManagedClassNames(PersistenceUnitInfoImp
								.getAllManagedClassNames(b));

					// The list is stored before the factory is created, so even a failing unit
					// marks the bundle as registered.
					List<ComponentInstance> all = emfComponetMap.get(b);

					if (all == null)
						emfComponetMap.put(b,
								all = new ArrayList<ComponentInstance>());

					// The lookup uses the DataSource instance, so the unit's JTA data source must
					// be one that activate built.
					DataSourceConfig dscfg = dsMap.get(pui.getJtaDataSource());
					Map<String, String> extendtions = dscfg.getExtensions();

					if (extendtions != null && !extendtions.isEmpty()) {
						for (Map.Entry<String, String> exentry : extendtions
								.entrySet()) {
							// Only keys starting with "toplink." are copied, so
							// "toplink.logging.level" passes and "cache.size" is dropped;
							// target-server and the session customizer set below overwrite any
							// extension of the same key.
							if (exentry.getKey().startsWith("toplink."))
								pui.getProperties().put(exentry.getKey(),
										exentry.getValue());
						}
					}

					String dbType = ESServerPlatform.dsConfigDatabase2ToplinkDatabase
							.get(dscfg.type);

					// Without a mapping for the config type, the target database keeps whatever
					// value the unit or the extensions gave it.
					if (dbType != null)
						pui.getProperties()
								.put(
										"toplink.target-database",
										dbType);

					pui
							.getProperties()
							.put(
									"toplink.target-server",
									"com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESServerPlatform");

					pui
							.getProperties()
							.put(
									"toplink.session.customizer",
									"com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESSessonCustomizer");

					pui.setClassLoader(loader);
					pui.setNewTempClassLoader(loader);
					// Both maps are keyed by unit name, so a later unit of the same name replaces
					// the earlier entry.
					this.puiMap.put(pui.getPersistenceUnitName(), pui);
					EntityManagerFactory emf = provider
							.createContainerEntityManagerFactory(pui, pui
									.getProperties());
					this.emfMap.put(pui.getPersistenceUnitName(), emf);
					Dictionary d = new Properties();
					d.put("unit", pui.getPersistenceUnitName());
					d.put("bundleId", b.getBundleId());

					// Binds the factory and the unit info under java:comp/env/emf/<unit> and
					// java:comp/env/pui/<unit>.
					this.jndictx.rebind("java:comp/env/emf/"+pui.getPersistenceUnitName(),emf);
					this.jndictx.rebind("java:comp/env/pui/"+pui.getPersistenceUnitName(),pui);
					
					// The factory component receives the unit name and bundle id as properties,
					// and its instance is kept for disposal.
					all.add(cf.newInstance(d));
					this.log.info(i18nService.getFormattedString(
							"PersistenceUnit.Success",
							new String[] { xml.toString() }));
				}
			} catch (Throwable e) {
				this.log.warn(i18nService.getFormattedString(
						"PersistenceUnit.failure",
						new String[] { xml.toString() }), e);
			}
		}
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory(String unit)
	{
		// Returns null for a unit name that no bundle has registered.
		return emfMap.get(unit);
	}

	public void unregisterEJBBundle(
			Bundle b) throws NamingException {
		// Only the bundle's component instances are disposed; the entries in emfMap, puiMap and
		// JNDI are left as they are.
		List<ComponentInstance> all = this.emfComponetMap.remove(b);

		if (all != null) {
			for (ComponentInstance ci : all)
				ci.dispose();
		}
	}

}
