/*
 * Implements the JPA PersistenceUnitInfo contract as a bean filled from persistence.xml.
 * getPersistenceUnitInfo has the shared XML transformer map each persistence-unit element onto an
 * instance through the @XMLMapping getters. It then sets each unit's root URL and resolves its
 * jta-data-source through the shared naming context. Both of those are static fields, so they must
 * be set before parsing. Callers then add class loaders and provider properties before a provider
 * receives the unit, and addTransformer registers the provider's class transformer for the listed
 * classes; getAllManagedClassNames separately finds the @Entity classes in a bundle.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.FieldStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.MapEntry;
import com.garvanix.common.xml.XMLMappingInfo;
import com.garvanix.common.xml.XMLParseException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.Entity;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

import org.osgi.framework.Bundle;

@EasyService(beanFactory = Object.class)
public class PersistenceUnitInfoImp implements PersistenceUnitInfo {

    // creates one instance when the class is loaded
    static {
        new PersistenceUnitInfoImp();
    }

    /**
     * Shared by all instances and by the static parser; set either by service injection or
     * directly by callers such as getMock.
     */
    @ESRef
    static IEasyObjectXMLTransformer easyObjectXMLTransformer;
    /**
     * Naming context used only to look up each unit's jta-data-source.
     */
    @ESRef(target = "(type=simple)")
    static Context jndiCtx;
    protected Properties properties = new Properties();
    protected String persistenceUnitName;
    /**
     * These defaults hold when persistence.xml omits the element: the TopLink provider, JTA
     * transactions, and unlisted classes excluded.
     */
    protected String persistenceProviderClassName = "oracle.toplink.essentials.PersistenceProvider";
    protected PersistenceUnitTransactionType transactionType = PersistenceUnitTransactionType.JTA;
    protected List<String> managedClassNames = new ArrayList<String>();
    protected boolean excludeUnlistedClasses = true;
    protected String version;


    /**
     * The data source name as written in the XML; getPersistenceUnitInfo resolves it into
     * jtaDataSource.
     */
    protected String jtaDataSourceJndiName;
    protected DataSource jtaDataSource;
    protected DataSource nonJtaDataSource;
    protected List<String> mappingFileNames = new ArrayList<String>();
    protected List<URL> jarFileUrls = new ArrayList<URL>();
    protected List<ConverterMappingInfo> converterMappingList = new ArrayList<ConverterMappingInfo>();

    protected URL persistenceUnitRootUrl;
    protected ClassLoader newTempClassLoader;
    protected ClassLoader classLoader;

    @XMLMapping(tag = "converterMappingList", childTag = "converterMapping")
    public List<ConverterMappingInfo> getConverterMappingList() {
        return converterMappingList;
    }

    public void setConverterMappingList(List<ConverterMappingInfo> converterMappingList) {
        this.converterMappingList = converterMappingList;
    }

    /**
     * Parses persistence.xml into one instance per persistence-unit element and completes each
     * one. Throws a RuntimeException when any unit's data source cannot be found, so a single bad
     * unit fails the whole file.
     */
    public static List<PersistenceUnitInfoImp> getPersistenceUnitInfo(URL xml) throws XMLParseException {
        XMLMappingInfo xmi = new XMLMappingInfo("persistence", "persistence-unit", "name", CollectionStyleType.EMBED, FieldStyleType.ATTR, "");
        xmi.setItemTypes(new Class<?>[]{String.class, PersistenceUnitInfoImp.class});
        List<PersistenceUnitInfoImp> rt = (List) easyObjectXMLTransformer.parse(xml, PersistenceUnitInfoList.class, xmi);
        if (rt != null) {
            String s = xml.toString();
            URL root = null;
            try {
                // The root is the URL with its trailing META-INF/persistence.xml removed, e.g.
                // "jar:file:/a.jar!/META-INF/persistence.xml" gives "jar:file:/a.jar!/". If that
                // string is malformed, the root stays null for every unit.
                root = new URL(s.substring(0, s.length() - "META-INF/persistence.xml".length()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            for (PersistenceUnitInfoImp pui : rt) {
                pui.setPersistenceUnitRootUrl(root);
                DataSource jtaDs;
                try {
                    // A lookup can also return null without throwing; both cases end in the same
                    // RuntimeException naming the data source and the file.
                    jtaDs = (DataSource) jndiCtx.lookup(pui.getJtaDataSourceJndiName());
                } catch (NamingException e) {
                    throw new RuntimeException("can not find datasource :" + pui.getJtaDataSourceJndiName() + " when read xml file: " + xml, e);
                }
                if (jtaDs == null) {
                    throw new RuntimeException("can not find datasource :" + pui.getJtaDataSourceJndiName() + " when read xml file: " + xml);
                } else {
                    pui.setJtaDataSource(jtaDs);
                }
            }
        }
        return rt;
    }

    public void setManagedClassNames(List<String> managedClassNames) {
        this.managedClassNames = managedClassNames;
    }

    public void setPersistenceProviderClassName(String persistenceProviderClassName) {
        this.persistenceProviderClassName = persistenceProviderClassName;
    }

    public void setPersistenceUnitName(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setTransactionType(PersistenceUnitTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Registration goes to the shared ClassFileTransformerProxy with this unit's class loader and
     * managed class names, so setClassLoader must run before the provider calls this.
     */
    public void addTransformer(ClassTransformer transformer) {
        ClassFileTransformerProxy.getInstance().register(classLoader, transformer, getManagedClassNames());
    }

    /**
     * This JPA method and getExcludeUnlistedClasses return the same flag.
     */
    public boolean excludeUnlistedClasses() {
        return excludeUnlistedClasses;
    }

    public List<URL> getJarFileUrls() {
        return jarFileUrls;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getNewTempClassLoader() {
        return newTempClassLoader;
    }

    public void setNewTempClassLoader(ClassLoader newTempClassLoader) {
        this.newTempClassLoader = newTempClassLoader;
    }

    public DataSource getJtaDataSource() {
        return jtaDataSource;
    }

    @XMLMapping(tag = "jta-data-source")
    public String getJtaDataSourceJndiName() {
        return jtaDataSourceJndiName;
    }

    public void setJtaDataSourceJndiName(String jtaDataSourceJndiName) {
        this.jtaDataSourceJndiName = jtaDataSourceJndiName;
    }

    public void setJtaDataSource(DataSource ds) {
        this.jtaDataSource = ds;
    }

    /**
     * Managed class names come from the unit's <class> children.
     */
    @XMLMapping(childSimpleObjValueAttr = "", childTag = "class", collectionStyle = CollectionStyleType.FLAT)
    public List<String> getManagedClassNames() {
        return managedClassNames;
    }

    public List<String> getMappingFileNames() {
        return mappingFileNames;
    }

    public DataSource getNonJtaDataSource() {
        return nonJtaDataSource;
    }

    @XMLMapping(tag = "provider")
    public String getPersistenceProviderClassName() {

        return persistenceProviderClassName;
    }

    @XMLMapping(tag = "name")
    public String getPersistenceUnitName() {

        return persistenceUnitName;
    }

    public URL getPersistenceUnitRootUrl() {
        return persistenceUnitRootUrl;
    }

    public void setPersistenceUnitRootUrl(URL url) {
        this.persistenceUnitRootUrl = url;

    }

    /**
     * Each <property> child becomes a name/value entry; getMock adds its TopLink settings into
     * this same object, which the provider then receives.
     */
    @XMLMapping(childTag = "property", keyTag = "name", itemTypes = {
            MapEntry.class, String.class, String.class})
    public Properties getProperties() {
        return properties;
    }

    @XMLMapping(tag = "transaction-type")
    public PersistenceUnitTransactionType getTransactionType() {
        return transactionType;
    }

    public static IEasyObjectXMLTransformer getEasyObjectXMLTransformer() {
        return easyObjectXMLTransformer;
    }

    public static void setEasyObjectXMLTransformer(IEasyObjectXMLTransformer easyObjectXMLTransformer) {
        PersistenceUnitInfoImp.easyObjectXMLTransformer = easyObjectXMLTransformer;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean getExcludeUnlistedClasses() {
        return excludeUnlistedClasses;
    }

    public void setExcludeUnlistedClasses(boolean excludeUnlistedClasses) {
        this.excludeUnlistedClasses = excludeUnlistedClasses;
    }

    public void setJarFileUrls(List<URL> jarFileUrls) {
        this.jarFileUrls = jarFileUrls;
    }

    public void setMappingFileNames(List<String> mappingFileNames) {
        this.mappingFileNames = mappingFileNames;
    }

    public void setNonJtaDataSource(DataSource nonJtaDataSource) {
        this.nonJtaDataSource = nonJtaDataSource;
    }

    public static List<String> getAllManagedClassNames(Bundle bundle) {
        List<String> classes = new ArrayList<String>();
        String classPath = (String) bundle.getHeaders().get("Bundle-ClassPath");
        List<String> classPaths = new ArrayList<String>();
        // Bundle-ClassPath entries other than "." become prefixes to strip, and "bin/" is always
        // added last.
        if (classPath != null) {
            StringTokenizer tokenizer = new StringTokenizer(classPath, ",");
            while (tokenizer.hasMoreTokens()) {
                String cp = tokenizer.nextToken().trim();
                if (!cp.equals(".")) classPaths.add(cp);
            }

        }
        classPaths.add("bin/");
        Enumeration<URL> cns = bundle.findEntries("/", "*.class", true);
        // Entry URLs are made relative by removing the bundle's root URL.
        String root = bundle.getEntry("/").toString();
        while (cns.hasMoreElements()) {
            String cn = cns.nextElement().toString();
            cn = cn.substring(root.length());
            // Only the first matching prefix is stripped; with Bundle-ClassPath "classes/", the
            // entry "classes/com/x/A.class" becomes "com.x.A".
            for (String cp : classPaths) {
                if (cn.startsWith(cp)) {
                    cn = cn.substring(cp.length());
                    break;
                }
            }
            cn = cn.replace('/', '.');
            cn = cn.substring(0, cn.length() - ".class".length());
            // Classes that fail to load are printed and skipped, not rethrown.
            try {
                if (bundle.loadClass(cn).isAnnotationPresent(Entity.class)) classes.add(cn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return classes;
    }
}
