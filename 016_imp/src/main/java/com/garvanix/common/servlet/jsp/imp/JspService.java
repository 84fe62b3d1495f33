package com.garvanix.common.servlet.jsp.imp;

import com.garvanix.common.SuperException;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.log.ILog;
import com.garvanix.common.servlet.impl.BundleEntryHttpContext;
import com.garvanix.common.servlet.impl.FilterAdapter;
import com.garvanix.common.servlet.impl.NothingToDoServlet;
import com.garvanix.common.servlet.impl.ServletAdaptor;
import com.garvanix.common.servlet.impl.ServletContextListenerAdaptor;
import com.garvanix.common.servlet.jsp.IJspService;
import com.garvanix.common.servlet.jsp.ServletRuntimeException;
import com.garvanix.osgi.es.util.MultiBundleClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.servlet.JspServlet;
import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 *
 * support servlets/filters/listeners/context-init-parameters/servlet-init-parameters
 * support multi-bundle classloader as JSP module bootstrap
 *
 *
 */

@EasyService
public class JspService implements IJspService {
    

    @ESRef(bind="setHttpService")
    protected HttpService httpService;

    @ESRef(bind="setLog")
    protected ILog log;

    @ESRef(bind="setPackageAdmin")
    protected PackageAdmin packageAdmin;

    @ESRef(target="(namespace=com.garvanix.common.servlet.impl)")
    protected I18nService i18nService;

    /**
     * Context uri to the servlet patterns registered for it; filled by registerHelp, read and
     * cleared by unregisterJspContext.
     */
    protected Map<String, List<String>> uri2ServletPatternMap = new HashMap<String, List<String>>();

    /**
     *
     * @param name bundle name
     * @param initParamsMap init parameters keyed by servlet pattern; the "" key holds the context init parameters
     * @param listeners context/request/session listeners
     * @param servletMap servlet map, key with patterns, and value with servlet instance or fully qualified names
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws NamespaceException
     * @throws ServletException
     */
    protected void registerHelp(Bundle b, String uri, String name,Map<String,Properties> initParamsMap,
                                List<String> listeners,
                                Map<String, Object> servletMap/*key with pattern*/,
                                Map<String, ?> filterMap,
                                URLClassLoader loader,
                                Map<String, Object> globalAttrs)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, NamespaceException, ServletException {


        // All listeners, filters and servlets are built and configured before any registration, so
        // a class that fails to load or instantiate stops the call before the HttpService is
        // touched.
        Map<String, ServletAdaptor> servletAdaptorMap = new HashMap<String, ServletAdaptor>();
        
        // The "" entry holds the context-wide parameters shared by every adaptor; it is null if
        // the map lacks that key.
        Properties globalProperties = initParamsMap.get("");

        // Stays null when there are no listeners, and each adaptor then receives that null.
        ArrayList<ServletContextListenerAdaptor> listenerAdaptors = null;
        if (listeners != null && !listeners.isEmpty()) {
            listenerAdaptors = new ArrayList<ServletContextListenerAdaptor>();
            for (String lsn : listeners) {
                // loadClass goes through the passed loader, so with a MultiBundleClassLoader the
                // class may come from the parent, the application bundle or any dependent bundle.
                listenerAdaptors.add(new ServletContextListenerAdaptor((ServletContextListener) loader.loadClass(lsn).newInstance()));
            }
        }

        Map<String, List<FilterAdapter>> filterAdaptorMap = null;
        if (filterMap != null && !filterMap.isEmpty()) {
            filterAdaptorMap = new HashMap<String, List<FilterAdapter>>();
            for (Map.Entry<String, ?> fe : filterMap.entrySet()) {
                String key = fe.getKey();
                List<FilterAdapter> fas = filterAdaptorMap.get(key);
                if (fas == null)
                    filterAdaptorMap.put(key, fas = new ArrayList<FilterAdapter>());

                // A value is either one class name or a Collection of class names; any other type
                // leaves an empty list under its key.
                Object f = fe.getValue();
                if (f instanceof String)
                    fas.add(new FilterAdapter((Filter) loader.loadClass((String) f).newInstance()));
                else if (f instanceof Collection)
                    for (Object eo : (Collection) f)
                        fas.add(new FilterAdapter((Filter) loader.loadClass((String) eo).newInstance()));
            }
        }

        for (Map.Entry<String, Object> se : servletMap.entrySet()) {
            Servlet delegate = null;
            if (se.getValue() instanceof String) { // fully qualified class name
                delegate = (Servlet) loader.loadClass((String) se.getValue()).newInstance();
            } else {
                delegate = (Servlet) se.getValue();
            }
            ServletAdaptor sa = new ServletAdaptor(b, name, uri, delegate);
            
            // The keepSecurity flag is keyed by the delegate's class name, e.g.
            // "org.apache.jasper.servlet.JspServlet.keepSecurity" in the JSP pattern's parameters,
            // and is cast, so it must be stored as a Boolean object.
            Properties sp = initParamsMap.get(se.getKey());
            if (sp != null && sp.get(delegate.getClass().getName() + ".keepSecurity") != null) {
                sa.setKeepSecurity((Boolean) sp.get(delegate.getClass().getName() + ".keepSecurity"));
            }

            sa.setPattern(se.getKey());
            sa.setContextInitParams(globalProperties);
            // Every adaptor is handed the same filter map and listener list.
            sa.setFitlerMap(filterAdaptorMap);
            sa.setListeners(listenerAdaptors);
            sa.setLoader(loader);

            if(globalAttrs != null)
                sa.setContextAttributes(globalAttrs);
            servletAdaptorMap.put(se.getKey(), sa);
        }

        HttpContext context = new BundleEntryHttpContext(b, name);
        ArrayList<String> servletPatternList = new ArrayList<String>();
        // The list is stored before registering, and each pattern is added only after its
        // registerServlet call returns, so if one fails, the patterns registered before it are
        // already recorded for unregisterJspContext.
        uri2ServletPatternMap.put(uri, servletPatternList);

        for (Map.Entry<String, ServletAdaptor> sae : servletAdaptorMap.entrySet()) {
            log.info(i18nService.getFormattedString("register", new Object[]{sae.getKey()}));
            // The pattern's own parameters, or null if there are none, become the servlet's init
            // parameters; all servlets of this uri share one HttpContext.
            httpService.registerServlet(sae.getKey(), sae.getValue(), initParamsMap.get(sae.getKey()), context);
            servletPatternList.add(sae.getKey());
        }
    }

    /**
     * unregister a context with specified uri
     *
     * @param uri
     */
    @Override
    public void unregisterJspContext(String uri) {
        // For a uri that was never registered, nothing happens beyond the map removal.
        List<String> servletPatterns = uri2ServletPatternMap.get(uri);
        if (servletPatterns != null) {
            for (String p : servletPatterns) {
                log.info(i18nService.getFormattedString("unregister", new Object[]{p}));
                httpService.unregister(p);
            }
        }
        uri2ServletPatternMap.remove(uri);
    }

    /**
     * Keeps any value the caller already set, so caller-supplied temp directories win over the
     * defaults.
     */
    protected void updateParamIfNotExists(String key, Object value, Properties pts) {
        if (pts.get(key) == null)
            pts.put(key, value);
    }

    @Override
    public void registerJspContext(Bundle b, String uri, String name, Properties initParams) throws ServletRuntimeException {
        // Null or empty parameters leave initParamsMap null; the wider overload then creates an
        // empty map.
        Map<String,Properties> initParamsMap = null;
        if(initParams != null && !initParams.isEmpty())
        {
            initParamsMap = new HashMap<String, Properties>();
            initParamsMap.put("", initParams);
        }
        
        registerJspContext(b, uri, name, initParamsMap, null, null, null);
    }

    public void registerJspContext(Bundle b, String uri, String name,
                                   Map<String,Properties> initParamsMap,
                                   List<String> listeners,
                                   Map<String, String> servletMap/*key with pattern*/,
                                   Map<String, ?> filterMap) throws ServletRuntimeException {

        
        JspServlet jspServlet = new JspServlet();
        
        // Caller servlets are copied first, so the JSP servlet and the uri servlet put afterwards
        // replace any caller entry with the same pattern.
        Map<String, Object> smap = new HashMap<String, Object>();
                
        if(servletMap != null)
            smap.putAll(servletMap);
        
        String jspPattern = uri + "/*.jsp";
        smap.put(jspPattern, jspServlet);
        
        // The caller's map is filled in place: a "" entry and a JSP-pattern entry are added when
        // missing, so registerHelp always finds both.
        Properties globalProperties = null;
        if(initParamsMap != null)
            globalProperties = initParamsMap.get("");
        else
            initParamsMap = new HashMap<String, Properties>();
        
        if(globalProperties == null)
            initParamsMap.put("", globalProperties = new Properties());
        
        Properties jspParams = initParamsMap.get(jspPattern);
        if(jspParams == null)
            initParamsMap.put(jspPattern, jspParams = new Properties());
        
        // Relative to the working directory, e.g. uri "/app" gives estmp/jsp-java-tmp/app/src; its
        // absolute path becomes both the tempdir and scratchdir parameters of the JSP servlet.
        File tmpsrc = new File("estmp/jsp-java-tmp" + uri + "/src");
        tmpsrc.mkdirs();
        
        updateParamIfNotExists("javax.servlet.context.tempdir", tmpsrc.getAbsolutePath(), jspParams);
        updateParamIfNotExists("scratchdir", tmpsrc.getAbsolutePath(), jspParams);

        // Registered like the others, so the bare uri pattern is recorded and unregistered along
        // with the rest.
        smap.put(uri, new NothingToDoServlet(""));

        // PackageAdmin gives the bundle each of these classes came from; those bundles become the
        // dependents the loader searches, in the order added below.
        Bundle servletBundle = packageAdmin.getBundle(Servlet.class);
        Bundle jasperBundle = packageAdmin.getBundle(HttpJspBase.class);
        Bundle jspBundle = packageAdmin.getBundle(JspContext.class);
        Bundle jstlBundle = packageAdmin.getBundle(Config.class);

        List<Bundle> depBundles = new ArrayList<Bundle>();
        depBundles.add(jspBundle);
        depBundles.add(jasperBundle);
        depBundles.add(servletBundle);
        depBundles.add(jstlBundle);

        // The thread's context class loader is the parent, so it is tried before the application
        // bundle and the four dependents.
        MultiBundleClassLoader mloader = new MultiBundleClassLoader(new URL[0], Thread.currentThread().getContextClassLoader(), b, depBundles, true);
        
        try {
            // A null for the global attributes means no context attributes are set on the
            // adaptors.
            registerHelp(b, uri, name, initParamsMap, listeners, smap, filterMap, mloader, null);
        } catch (Throwable e) {
            // Any failure, checked or not, leaves as a ServletRuntimeException built by
            // SuperException.wrapFor.
            throw (ServletRuntimeException) SuperException.wrapFor(e, new ServletRuntimeException());
        }
    }

    public HttpService getHttpService() {
        return httpService;
    }

    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    public ILog getLog() {
        return log;
    }

    public void setLog(ILog log) {
        this.log = log;
    }


    public PackageAdmin getPackageAdmin() {
        return packageAdmin;
    }

    public void setPackageAdmin(PackageAdmin packageAdmin) {
        this.packageAdmin = packageAdmin;
    }

}
