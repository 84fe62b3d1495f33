/*
 * Loads classes and resources for an application bundle by searching the parent class loader (for
 * classes only), then the application bundle, then a list of dependent bundles, so code asking a
 * plain ClassLoader can reach all of them. Each successful lookup records in pkgLoaderMap which
 * loader answered for that package or resource directory. Later lookups try that loader first and
 * run the full search only when it misses. Class and single-resource lookups are synchronized
 * because they update these maps.
 */
package com.garvanix.osgi.es.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/*
这个加载器可以让jsp应用仍然使用标准的java标签加载最终Bundle的及其依赖的Bundle

尽可能的使用缓存，加速Class查询
 */
public class MultiBundleClassLoader extends URLClassLoader {
    /**
     * Application bundle, searched after the parent and before depBundles.
     */
    Bundle bundle;
    /**
     * Dependent bundles searched in list order; this is the caller's list, so addBundle and any
     * outside change to it both affect the search.
     */
    List<Bundle> depBundles;
    ClassLoader parent;
    /**
     * When false, lookups still read pkgLoaderMap but add nothing to either map.
     */
    boolean cache = true;

    /**
     * Class found for each name; a name that failed is stored with this loader's own class as its
     * value.
     */
    Map<String, Class> classCache;
    /**
     * Maps a package name (for classes) or a resource directory prefix (for resources) to the
     * Bundle or ClassLoader that last answered for it; the lookup code tells the two value types
     * apart by instanceof.
     */
    Map<String,Object> pkgLoaderMap;

    public MultiBundleClassLoader(URL[] urls, ClassLoader parent, Bundle bundle, List<Bundle> depBundles, boolean cache) {
        super(urls, parent);
        this.parent = parent;
        this.bundle = bundle;
        this.depBundles = depBundles;
        this.cache = cache;
        
        classCache = new HashMap<String, Class>();
        pkgLoaderMap = new HashMap<String, Object>();
    }

    public MultiBundleClassLoader(URL[] urls, ClassLoader parent, Bundle bundle, List<Bundle> depBundles) {
        this(urls, parent, bundle, depBundles, true);
    }

    /**
     * An appended bundle is searched after all existing ones.
     */
    public void addBundle(Bundle b) {
        depBundles.add(b);
    }

    /**
     * Turns a miss into null so the search chain can test results instead of catching at each
     * step.
     */
    private Class loadClassSilent(String name, ClassLoader loader){
        Class c = null;
        try {
            c =  loader.loadClass(name);
        } catch (ClassNotFoundException e) {
        }

        return c;
    }
    
    private Class loadClassSilent(String name, Bundle loader){
        Class c = null;
        try {
            c =  loader.loadClass(name);
        } catch (ClassNotFoundException e) {
        }

        return c;
    }

    /**
     * Everything before the last dot, e.g. "a.b.C" gives "a.b"; a name with no dot gives null,
     * which ends the walk in loadClass.
     */
    String getPackageName(String cn){
        int ldot = cn.lastIndexOf(".");
        if(ldot < 0)
            return null;

        return cn.substring(0, ldot);
    }

    /**
     * Directory part of a resource path, e.g. "META-INF/tags/x.tld" gives "META-INF/tags"; a path
     * with no slash is returned whole and becomes its own key.
     */
    String getResourcePrefix(String resource){
        int lsp = resource.lastIndexOf("/");
        return lsp == -1 ? resource : resource.substring(0,lsp);
    }


    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = null;

        Object curloader = null;
        // If pkgLoaderMap holds "a" for bundle X and "a.b.C" is requested, "a.b" misses, the walk
        // reaches "a", and X is tried first; a name without a package is looked up under the null
        // key.
        String pkg = getPackageName(name);
        Object loader = pkgLoaderMap.get(pkg);
        
        // walk up the package hierarchy looking for a cached loader
        while(pkg != null && loader == null){
            pkg = getPackageName(pkg);
            loader = pkgLoaderMap.get(pkg);
        }

        if(loader != null){
            if(loader instanceof Bundle)
                c = loadClassSilent(name, (Bundle)loader);
            else
                c = loadClassSilent(name, (ClassLoader)loader);

            curloader = loader;
        }


        // Runs only when no cached loader answered: parent, application bundle, then each
        // dependent bundle, stopping at the first hit, with curloader tracking whichever was asked
        // last.
        if (c == null) {
            curloader = parent;
            if (parent != null)
                c = loadClassSilent(name, parent);

            if (c == null) {
                curloader = bundle;
                c = loadClassSilent(name, bundle);
            }

            if (c == null) {
                for (Bundle b : depBundles) {
                    curloader = b;
                    c = loadClassSilent(name, b);
                    if (c != null)
                        break;
                }
            }

            if (c != null && resolve)
                resolveClass(c);
        }

        if (c != null) {
            if (cache) {
                classCache.put(name, c);
                // Only the package is remembered, so the next class in it, or in a subpackage via
                // the walk above, goes straight to this loader.
                pkgLoaderMap.put(getPackageName(name), curloader);
            }
            return c;
        }else {
            if(cache)
                classCache.put(name, getClass());
            throw new ClassNotFoundException(name);
        }
    }

    /**
     * Dispatches on the stored loader type, since pkgLoaderMap holds both Bundle and ClassLoader
     * values.
     */
    public static URL findResource(String name, Object loader){
        if(loader instanceof Bundle){
            Bundle b = (Bundle)loader;
            return b.getResource(name);
        }else{
            ClassLoader l = (ClassLoader)loader;
            return l.getResource(name);
        }
    }

    public static Enumeration<URL> findResources(String name, Object loader) throws IOException {
        if(loader instanceof Bundle){
            Bundle b = (Bundle)loader;
            return b.getResources(name);
        }else{
            ClassLoader l = (ClassLoader)loader;
            return l.getResources(name);
        }
    }

    @Override
    public synchronized URL findResource(String name) {
        String prefix = getResourcePrefix(name);
        Object loader = pkgLoaderMap.get(prefix);
        
        // A cached loader that misses does not end the search; it falls through to the bundle
        // scan.
        if(loader != null){
            URL url = findResource(name, loader);
            if(url != null)
                return url;
        }
        
        // Unlike loadClass, the parent loader is not consulted here.
        loader = bundle;
        URL url = bundle.getResource(name);
        if(url == null){
            for(Bundle b : depBundles) {
                loader = b;
                url = b.getResource(name);
                if(url != null)
                    break;
            }
        }
        
        if(url != null && cache)
            pkgLoaderMap.put(prefix, loader);
        
        return url;
    }

    public void addAllFromEnumeration(Collection<URL> list, Enumeration<URL> urls){
        while(urls != null && urls.hasMoreElements()){
            list.add(urls.nextElement());
        }
    }
    
    /**
     * Collects matches from the application bundle and every dependent bundle into a HashSet,
     * which drops duplicate URLs and does not keep bundle order; the caches are neither read nor
     * updated.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        Set<URL> list = new HashSet<URL>();

        Enumeration<URL> urls = bundle.getResources(name);
        if(urls != null)
            addAllFromEnumeration(list, urls);
        
        for(Bundle b : depBundles){
            urls = b.getResources(name);
            if(urls != null)
                addAllFromEnumeration(list, urls);
        }
        
        return new IteratorEnumeration<URL>(list.iterator());
    }

    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

}
