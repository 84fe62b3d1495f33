/*
 * Wraps a container-managed JPA EntityManagerFactory for one persistence unit and publishes it as
 * a service. When run as a component, activate reads the unit name and takes the raw factory bound
 * under java:comp/env/emf/<unit>. It then rebinds itself in that factory's place and asks the
 * EntityManager component factory for a matching instance, which deactivate disposes before
 * closing the factory. Outside a container, getMock scans the classpath for persistence.xml files,
 * builds each unit through the TopLink provider, binds its factory, unit info and EntityManager in
 * the naming registry, and registers them with the mock service manager. The static manifest
 * readers give the bundle names used to skip blacklisted units.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.EntityManagerExtension;
import com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESServerPlatform;
import com.garvanix.common.log.ILog;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import oracle.toplink.essentials.PersistenceProvider;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

@EasyService(componetfactory = true, interfaces = EntityManagerFactory.class)
public class EntityManagerFactoryImp implements EntityManagerFactory {
    /**
     * The delegate that every EntityManagerFactory method forwards to; close sets it to null,
     * after which isOpen reports false.
     */
    EntityManagerFactory emf;
    /**
     * Persistence unit name, used in the java:comp/env/emf/<unit> binding and in the (unit=...)
     * service filter.
     */
    String unit;
    @ESRef(target = "(component.factory=javax.persistence.EntityManager_ES_Factory)")
    ComponentFactory cf;
    /**
     * EntityManager component created in activate from cf, kept so that deactivate can dispose it.
     */
    ComponentInstance emInstance;
    @ESRef
    ISimpleRegisterService jndictx;

    /**
     * Opens META-INF/MANIFEST.MF either from an exploded bundle directory or from inside a jar,
     * hands the stream to the parser, then closes the stream and the zip file. Returns {symbolic
     * name, version}, either of which is null when its header is absent.
     */
    public static String[] getBundleNameAndVersion(File bundle) throws IOException {
        InputStream in = null;
        ZipFile file = null;
        if (bundle.isDirectory()) {
            in = new FileInputStream(new File(bundle, "META-INF/MANIFEST.MF"));
        } else {
            file = new ZipFile(bundle);
            in = file.getInputStream(file.getEntry("META-INF/MANIFEST.MF"));
        }
        String[] rt = getBundleNameAndVersion(in);
        in.close();
        if (file != null)
            file.close();
        return rt;
    }

    /**
     * Reads the manifest line by line and keeps the last Bundle-SymbolicName and Bundle-Version
     * values seen. Continuation lines begin with a space, so they never match and only the first
     * line of a header's value is read.
     */
    public static String[] getBundleNameAndVersion(InputStream menifest) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(menifest));
        String ml = null;
        String bundleName = null, bundleVersion = null;
        while ((ml = reader.readLine()) != null) {
            if (ml.startsWith("Bundle-SymbolicName:")) {
                bundleName = ml.substring("Bundle-SymbolicName:".length()).trim();
                int d = bundleName.indexOf(';');
                // Attributes after a semicolon are cut, so "com.x.y;singleton:=true" gives
                // "com.x.y"; the test is d > 0, so a value that starts with ';' is kept whole.
                if (d > 0) bundleName = bundleName.substring(0, d);
            } else if (ml.startsWith("Bundle-Version:")) {
                bundleVersion = ml.substring("Bundle-Version:".length()).trim();
            }
        }
        return new String[]{bundleName, bundleVersion};
    }

    /**
     * Builds the persistence setup once per mock service manager. If a factory is already
     * registered it is returned at once; otherwise every persistence unit found through the
     * context class loader is created and registered, and the factory is looked up again at the
     * end. Synchronized so that concurrent callers do not build the units twice.
     */
    public static synchronized EntityManagerFactoryImp getMock() {
        EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
        EntityManagerFactoryImp imp = (EntityManagerFactoryImp) esm.getService(EntityManagerFactory.class, null);
        if (imp == null) {
            DataSourceServiceImp dss = DataSourceServiceImp.getMock();
            // The data source mock may not have been activated by a container, so the provider and
            // its maps are created here on first use.
            if (dss.provider == null) {
                dss.provider = new PersistenceProvider();
                dss.puiMap = new HashMap<String, PersistenceUnitInfo>();
                dss.emfMap = new HashMap<String, EntityManagerFactory>();
                dss.emfComponetMap = new HashMap<Bundle, List<ComponentInstance>>();
            }
            ILog log = dss.log;
            Enumeration<URL> urls = null;
            // An IOException leaves urls null, and the method then returns whatever the final
            // lookup finds, possibly null.
            try {
                urls = Thread.currentThread().getContextClassLoader().getResources("META-INF/persistence.xml");
            } catch (IOException e1) {
            }
            if (urls != null) {
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    String urlstr = url.toExternalForm();
                    log.info(urlstr);
                    // Reduces the resource URL to its archive or project root:
                    // "jar:file:/a/b.jar!/META-INF/persistence.xml" becomes "file:/a/b.jar", and
                    // "file:/p/bin/META-INF/persistence.xml" becomes "file:/p". Other URLs are
                    // left unchanged.
                    if (urlstr.startsWith("jar:")) {
                        urlstr = urlstr.substring("jar:".length(), urlstr.length() - "!/META-INF/persistence.xml".length());
                    } else if (urlstr.endsWith("/bin/META-INF/persistence.xml")) {
                        urlstr = urlstr.substring(0, urlstr.length() - "/bin/META-INF/persistence.xml".length());
                    }
                    try {
                        // Units from bundles listed in blackBundles are skipped; if the manifest
                        // cannot be read, the error is logged but the unit is still processed.
                        String[] nv = getBundleNameAndVersion(new File(new URL(urlstr).getPath()));
                        if (dss.dataSourceConfigList.blackBundles.contains(nv[0])) {
                            log.warn("skip ejb persistence unit jar:  " + url);
                            continue;
                        }
                    } catch (IOException e) {
                        log.error("skip ejb persistence unit jar:  " + urlstr);
                    }
                    try {
                        // PersistenceUnitInfoImp reads its XML transformer and naming context from
                        // static fields, so both must be set before getPersistenceUnitInfo parses
                        // the file.
                        PersistenceUnitInfoImp.easyObjectXMLTransformer = esm.getService(IEasyObjectXMLTransformer.class, null);
                        PersistenceUnitInfoImp.jndiCtx = dss.jndictx;
                        List<PersistenceUnitInfoImp> plist = PersistenceUnitInfoImp.getPersistenceUnitInfo(url);
                        for (PersistenceUnitInfoImp pui : plist) {
                            String unit = pui.getPersistenceUnitName();
                            // The data source configuration is found by the unit's jta-data-source
                            // name, and its extension entries whose keys start with "toplink." are
                            // copied into the unit properties.
                            DataSourceConfig dscfg = dss.dsMap.get(pui.getJtaDataSource());
                            Map<String, String> extendtions = dscfg.getExtensions();
                            if (extendtions != null && !extendtions.isEmpty()) {
                                for (Map.Entry<String, String> exentry : extendtions.entrySet()) {
                                    if (exentry.getKey().startsWith("toplink.")) {
                                        pui.getProperties().put(exentry.getKey(), exentry.getValue());
                                    }
                                }
                            }
                            // Maps the configured database type to a TopLink target database name;
                            // an unmapped type leaves that property unset.
                            String dbType = ESServerPlatform.dsConfigDatabase2ToplinkDatabase.get(dscfg.type);
                            if (dbType != null) {
                                pui.getProperties().put("toplink.target-database", dbType);
                            }
                            // The target server and the session customizer are set to the
                            // ESServerPlatform and ESSessonCustomizer classes.
                            pui.getProperties().put("toplink.target-server", "com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESServerPlatform");
                            pui.getProperties().put("toplink.session.customizer", "com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESSessonCustomizer");
                            // Both loaders are the context class loader, so deployment uses no
                            // separate temporary loader.
                            pui.setClassLoader(Thread.currentThread().getContextClassLoader());
                            pui.setNewTempClassLoader(Thread.currentThread().getContextClassLoader());
                            dss.puiMap.put(pui.getPersistenceUnitName(), pui);
                            // The provider builds the factory from the unit info and its
                            // properties. The raw factory goes into emfMap and under emf/, while
                            // the registered service is the wrapping EntityManagerFactoryImp.
                            EntityManagerFactory emf = dss.provider.createContainerEntityManagerFactory(pui, pui.getProperties());
                            dss.emfMap.put(pui.getPersistenceUnitName(), emf);
                            dss.jndictx.rebind("java:comp/env/emf/" + pui.getPersistenceUnitName(), emf);
                            dss.jndictx.rebind("java:comp/env/pui/" + pui.getPersistenceUnitName(), pui);
                            log.info(dss.i18nService.getFormattedString(I18nConst.PERSISTENCEUNIT_SUCCESS, new String[]{url.toString()}));
                            EntityManagerFactoryImp emfImp = new EntityManagerFactoryImp();
                            emfImp.unit = unit;
                            emfImp.jndictx = (ISimpleRegisterService) dss.jndictx;
                            emfImp.emf = emf;
                            String unitNs = "(unit=" + unit + ")";
                            // Registered with the filter (unit=<name>) so that consumers can
                            // select a unit; the EntityManager below uses the same filter.
                            esm.registerService(EntityManagerFactory.class.getName(), unitNs, emfImp);

                            EntityManagerImp.log = dss.log;
                            EntityManagerImp em = new EntityManagerImp();
                            em.emf = emfImp;
                            em.jndictx = emfImp.jndictx;
                            em.unit = unit;
                            em.txm = dss.txm;
                            em.jndictx.rebind("java:comp/env/em/" + unit, em);
                            esm.registerService(EntityManager.class.getName(), unitNs, em);
                            // One EntityManagerExtensionImp is registered for each unit in the
                            // loop, with no filter.
                            esm.registerService(EntityManagerExtension.class.getName(), null, new EntityManagerExtensionImp());

                        }
                    } catch (Throwable e) {
                        // Any failure for one persistence.xml, including a missing data source, is
                        // logged and the scan moves to the next URL. Units already registered from
                        // that file stay registered.
                        log.warn("can not parse persistence xml : " + url, e);
                    }
                }
            }
            // Stays null if no unit was registered.
            imp = (EntityManagerFactoryImp) esm.getService(EntityManagerFactory.class, null);

        }
        return imp;
    }

    /**
     * The delegate is closed once and then dropped, so a second close does nothing.
     */
    public void close() {
        if (emf != null) {
            emf.close();
            emf = null;
        }
    }

    /**
     * Needs an open delegate: before activate or after close, emf is null and the call fails with
     * NullPointerException.
     */
    public EntityManager createEntityManager() {

        return emf.createEntityManager();
    }

    @SuppressWarnings("unchecked")
    public EntityManager createEntityManager(Map map) {
        return emf.createEntityManager(map);
    }

    public boolean isOpen() {
        return emf == null ? false : emf.isOpen();
    }

    /**
     * The unit defaults to DEFAULT_EMF when the property is missing or empty. The raw factory must
     * already be bound under java:comp/env/emf/<unit>. This wrapper then replaces that binding,
     * and an EntityManager component is created with the same bundleId and unit.
     */
    protected void activate(ComponentContext context) {
        Dictionary dic = context.getProperties();
        this.unit = (String) dic.get("unit");
        if (this.unit == null || this.unit.length() == 0) {
            this.unit = "DEFAULT_EMF";
        }
        this.emf = (EntityManagerFactory) jndictx.lookup("java:comp/env/emf/" + this.unit);
        jndictx.rebind("java:comp/env/emf/" + this.unit, this);
        Dictionary d = new Properties();
        d.put("bundleId", dic.get("bundleId"));
        d.put("unit", this.unit);
        emInstance = cf.newInstance(d);
    }

    protected void deactivate(ComponentContext context) {
        // the unit's EntityManager and the services on it (the id generator's last store) go before the factory closes
        if (emInstance != null) {
            emInstance.dispose();
        }
        this.close();
    }
}
