/*
 * Registers JSF and JSP web contexts for OSGi bundles on top of the inherited JSP service, and
 * removes them again by URI. activate resolves the bundles that export the JSF, servlet, Jasper,
 * JSP and JSTL classes, and collects the JSF bundle's tag library descriptors; later registrations
 * use these fields, so activate must run first. A registration merges caller-supplied servlets,
 * filters, listeners and init parameters with fixed JSP and MyFaces defaults. It then builds a
 * class loader over the target and dependency bundles, gathers the target bundle's TLDs and hands
 * everything to the inherited registerHelp. searchMetaInfo finds resources by path prefix and
 * suffix, both in the bundle and in jars on its Bundle-ClassPath.
 */
package com.garvanix.common.servlet.jsf.imp;

import com.garvanix.common.SuperException;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.servlet.impl.NothingToDoServlet;
import com.garvanix.common.servlet.jsf.IJsfService;
import com.garvanix.common.servlet.jsp.ServletRuntimeException;
import com.garvanix.common.servlet.jsp.imp.JspService;
import com.garvanix.osgi.es.util.MultiBundleClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.faces.FactoryFinder;
import javax.servlet.Servlet;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.servlet.JspServlet;
import org.apache.myfaces.webapp.filter.ExtensionsFilter;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

@EasyService(interfaces = { IJsfService.class })
public class JsfService extends JspService implements IJsfService
{
	// TLD URLs from the JSF bundle, filled by activate and added to each context's TLD set.
	protected Set<URL> jsfBuildinTaglibs = new HashSet<URL>();
	// These bundles are resolved in activate and stay null until then; each registration puts them
	// on its context class loader.
	protected Bundle jsfBundle;
	protected Bundle servletBundle;
	protected Bundle jasperBundle;
	protected Bundle jspBundle;
	protected Bundle jstlBundle;

	public ClassLoader registerJsfContext(Bundle bundle,
			List<Bundle> otherBundles, String uri, String name,
			Properties initParams) throws ServletRuntimeException
	{
		// A non-empty flat parameter set goes under the empty key, which the full overload reads
		// as the context-wide parameters; null or empty input passes null, so the defaults are
		// created there.
		Map<String, Properties> initParamsMap = null;
		if (initParams != null && initParams.isEmpty() == false)
		{
			initParamsMap = new HashMap<String, Properties>();
			initParamsMap.put("", initParams);
		}
		return registerJsfContext(bundle, otherBundles, uri, name,
				initParamsMap, null, null, null);
	}

	@Override
	public void unregisterJsfContext(String uri)
	{
		// Each servlet pattern recorded for the URI is unregistered from the HTTP service, then
		// the entry is dropped; an unknown URI just leads to a no-op remove.
		List<String> servletPatterns = uri2ServletPatternMap.get(uri);
		if (servletPatterns != null)
		{
			for (String p : servletPatterns)
			{
				log.info(i18nService.getFormattedString("unregister",
						new Object[] { p }));
				httpService.unregister(p);
			}
		}
		uri2ServletPatternMap.remove(uri);
	}

	// Runs the multi-pattern search with a single pattern and returns its set, which is never null
	// because the search creates a set for every pattern.
	public static Set<URL> searchMetaInfo(Bundle bundle, String prefix,
			String suffix) throws IOException
	{
		List<SearchePattern> patterns = new ArrayList<SearchePattern>();
		SearchePattern p = new SearchePattern(prefix, suffix);
		patterns.add(p);
		Map<SearchePattern, Set<URL>> map = new HashMap<SearchePattern, Set<URL>>();
		searchMetaInfo(bundle, patterns, map);
		return map.get(p);
	}

	// Fills result with one URL set per pattern, reusing any set already there, and returns the
	// same map. Bundle entries are found recursively under the prefix with names ending in the
	// suffix; jars named in the Bundle-ClassPath header are then read as zips. Throws IOException
	// if an embedded jar can't be read.
	public static Map<SearchePattern, Set<URL>> searchMetaInfo(Bundle bundle,
			List<SearchePattern> patterns, Map<SearchePattern, Set<URL>> result)
			throws IOException
	{
		String classPath = bundle.getHeaders().get(
				Constants.BUNDLE_CLASSPATH);
		for (SearchePattern sp : patterns)
		{
			Set<URL> urls = result.get(sp);
			if (urls == null)
			{
				result.put(sp, urls = new HashSet<URL>());
			}
			result.put(sp, urls);
			Enumeration<URL> eu = bundle.findEntries(sp.getPrefix(), "*"
					+ sp.getSuffix(), true);
			if (eu != null)
			{
				while (eu.hasMoreElements())
				{
					urls.add(eu.nextElement());
				}
			}
		}
		// Maps each matching jar entry name to its pattern's set; if a name matches several
		// patterns, the last pattern in the list wins.
		Map<String, Set<URL>> filesMap = new HashMap<String, Set<URL>>();
		if (classPath != null)
		{
			ZipEntry zen;
			// scan embedded jars of the bundle class path for matching entries
			for (String lib : classPath.split("\\,"))
			{
				lib = lib.trim();
				// Only class path entries ending in .jar are scanned, so entries such as "." are
				// skipped, as are jars the bundle does not contain.
				if (lib.endsWith(".jar"))
				{
					URL libURL = bundle.getEntry(lib);
					if (libURL == null)
					{
						continue;
					}
					ZipInputStream zin = new ZipInputStream(
							libURL.openStream());
					while ((zen = zin.getNextEntry()) != null)
					{
						String name = zen.getName();
						for (SearchePattern sp : patterns)
						{
							if (name.startsWith(sp.getPrefix())
									&& name.endsWith(sp.getSuffix()))
							{
								filesMap.put(name, result.get(sp));
							}
						}
					}
					zin.close();
				}
			}
			// Names found in jars are resolved through the bundle's class path, which yields a URL
			// for each copy; for example, "META-INF/tlds/x.tld" in two jars gives two URLs.
			for (Map.Entry<String, Set<URL>> entry : filesMap.entrySet())
			{
				Enumeration<URL> eu = bundle.getResources(entry.getKey());
				if (eu != null)
				{
					while (eu.hasMoreElements())
					{
						entry.getValue().add(eu.nextElement());
					}
				}
			}
			return result;
		}
		else
		{
			return result;
		}
	}

	// Adds value to the list under key, creating the list on first use. value must be a String or
	// a Collection of Strings; anything else fails the cast with ClassCastException.
	@SuppressWarnings("unchecked")
	private Map<String, List<String>> appendTo(String key, Object value,
			Map<String, List<String>> map)
	{
		List<String> list = map.get(key);
		if (list == null)
		{
			map.put(key, list = new ArrayList<String>());
		}
		if (value instanceof String)
		{
			list.add((String) value);
		}
		else
		{
			list.addAll((Collection<String>) value);
		}
		return map;
	}

	// Builds the full context under uri and returns its class loader. Caller maps are copied, not
	// changed, but a listeners list that is passed in gets the MyFaces startup listener appended.
	public ClassLoader registerJsfContext(Bundle bundle,
			List<Bundle> otherBundles, String uri, String name,
			Map<String, Properties> initParamsMap, List<String> listeners,
			Map<String, String> servletMap, Map<String, ?> filterMap)
			throws ServletRuntimeException
	{
		JspServlet jspServlet = new JspServlet();
		Map<String, Object> realServletMap = new HashMap<String, Object>();
		Map<String, List<String>> realFilterMap = new HashMap<String, List<String>>();
		if (servletMap != null)
		{
			realServletMap.putAll(servletMap);
		}
		String jspPattern = uri + "/*.jsp";
		// Each context gets a fresh JspServlet instance for its JSP files. In this map, String
		// values are servlet class names and other values are servlet instances.
		realServletMap.put(jspPattern, jspServlet);

		Properties globalProperties = null;
		if (initParamsMap != null)
		{
			globalProperties = initParamsMap.get("");
		}
		else
		{
			initParamsMap = new HashMap<String, Properties>();
		}
		if (globalProperties == null)
		{
			initParamsMap.put("", globalProperties = new Properties());
		}
		Properties jspParams = initParamsMap.get(jspPattern);
		if (jspParams == null)
		{
			initParamsMap.put(jspPattern, jspParams = new Properties());
		}
		// The relative path puts generated JSP sources under the working directory, one folder per
		// URI; for example, uri "/app" gives estmp/jsp-java-tmp/app/src.
		File tmpsrc = new File("estmp/jsp-java-tmp" + uri + "/src");
		tmpsrc.mkdirs();
		updateParamIfNotExists("javax.servlet.context.tempdir",
				tmpsrc.getAbsolutePath(), jspParams);
		updateParamIfNotExists("scratchdir", tmpsrc.getAbsolutePath(),
				jspParams);

		// the following configuration is for myfaces
		updateParamIfNotExists("org.apache.myfaces.ADD_RESOURCE_CLASS",
				"org.apache.myfaces.renderkit.html.util.DefaultAddResource",
				globalProperties);
		updateParamIfNotExists("org.apache.myfaces.CHECK_EXTENSIONS_FILTER",
				"true", globalProperties);
		updateParamIfNotExists(
				"org.apache.myfaces.RESOURCE_VIRTUAL_PATH",
				"/faces/extensionResource",
				globalProperties);
		updateParamIfNotExists(
				"org.apache.myfaces.PRETTY_HTML",
				"true", globalProperties);
		updateParamIfNotExists(
				"org.apache.myfaces.ALLOW_JAVASCRIPT",
				"true", globalProperties);
		updateParamIfNotExists(
				"org.apache.myfaces.READONLY_AS_DISABLED_FOR_SELECTS",
				"true", globalProperties);
		updateParamIfNotExists(
				"org.apache.myfaces.DETECT_JAVASCRIPT",
				"false", globalProperties);
		updateParamIfNotExists("javax.faces.STATE_SAVING_METHOD", "server",
				globalProperties);
		updateParamIfNotExists(
				"org.apache.myfaces.AUTO_SCROLL",
				"true", globalProperties);
		realServletMap.put(uri + "/*.jsf", "javax.faces.webapp.FacesServlet");
		// The bare URI is mapped to a servlet instance, so, like the JspServlet, it is left out of
		// the short mapping built below.
		realServletMap.put(String.valueOf(uri), new NothingToDoServlet(""));

		if (filterMap != null)
		{
			for (Map.Entry<String, ?> ef : filterMap.entrySet())
			{
				appendTo(ef.getKey(), ef.getValue(), realFilterMap);
			}
		}
		// ExtensionsFilter is appended after any caller filters for the same pattern, so it comes
		// last in that pattern's list.
		appendTo(uri + "/faces", ExtensionsFilter.class.getName(),
				realFilterMap);
		appendTo(uri + "/*.jsf", ExtensionsFilter.class.getName(),
				realFilterMap);
		if (listeners == null)
		{
			listeners = new ArrayList<String>();
		}
		listeners.add("org.apache.myfaces.webapp.StartupServletContextListener");

		// the following configuration is for jsp & jsf

		List<Bundle> depBundles = new ArrayList<Bundle>();
		depBundles.add(jspBundle);
		depBundles.add(jasperBundle);
		depBundles.add(jsfBundle);
		depBundles.add(packageAdmin.getBundle(ExtensionsFilter.class));

		depBundles.add(servletBundle);
		depBundles.add(jstlBundle);
		if (otherBundles != null)
		{
			depBundles.addAll(otherBundles);
		}
		// The loader searches the target bundle plus every dependency bundle, with the thread
		// context class loader as parent.
		MultiBundleClassLoader mloader = new MultiBundleClassLoader(
				new URL[] {}, Thread.currentThread().getContextClassLoader(),
				bundle, depBundles, true);

		Map<String, Object> globalAttrs = new HashMap<String, Object>();
		Map<String, String> shortServletMap = new HashMap<String, String>();
		Map<String, List<String>> shortFilterMap = new HashMap<String, List<String>>();
		for (Map.Entry<String, Object> sse : realServletMap.entrySet())
		{
			if (sse.getValue() instanceof String)
			{
				String p = uri + "/";

				if (sse.getKey().startsWith(p))
				{
					shortServletMap.put(sse.getKey().substring(p.length()),
							(String) sse.getValue());
				}
				else
				{
					shortServletMap.put(sse.getKey(), (String) sse.getValue());
				}
			}
		}
		// Filter patterns are shortened the same way, and appendTo merges the lists when two keys
		// shorten to the same pattern.
		for (Map.Entry<String, List<String>> fse : realFilterMap.entrySet())
		{
			String p = uri + "/";

			if (fse.getKey().startsWith(p))
			{
				appendTo(fse.getKey().substring(p.length()), fse.getValue(),
						shortFilterMap);
			}
			else
			{
				appendTo(fse.getKey(), fse.getValue(), shortFilterMap);
			}
		}
		globalAttrs.put("com.garvanix.common.servlet.servletmapping",
				shortServletMap);
		globalAttrs.put("com.garvanix.common.servlet.filtermapping",
				shortFilterMap);
		String seacherDefalutTld = (String) globalAttrs
				.get("com.garvanix.common.facelets.seacherDefalutTld");
		if (seacherDefalutTld == null
				|| "false".equalsIgnoreCase(seacherDefalutTld.trim()))
		{
			List<SearchePattern> patterns = new ArrayList<SearchePattern>();
			SearchePattern myfacesTldPattern = new SearchePattern(
					"META-INF/tlds", ".tld");
			patterns.add(myfacesTldPattern);
			Map<SearchePattern, Set<URL>> patternTldMap = new HashMap<SearchePattern, Set<URL>>();

			try
			{
				// The bundle's own TLDs under META-INF/tlds are joined with the JSF bundle's
				// built-in ones and published as a context attribute before registration.
				searchMetaInfo(bundle, patterns, patternTldMap);
				Set<URL> urls = patternTldMap.get(myfacesTldPattern);
				urls.addAll(jsfBuildinTaglibs);
				globalAttrs.put("com.garvanix.common.servlet.jsf.myfaces.tlds",
						urls);
				registerHelp(bundle, uri, name, initParamsMap, listeners,
						realServletMap, realFilterMap, mloader, globalAttrs);
			}
			catch (Throwable e)
			{
				// Any failure, including unchecked ones thrown by registerHelp, is rethrown
				// wrapped in a ServletRuntimeException.
				throw (ServletRuntimeException) SuperException.wrapFor(e,
						new ServletRuntimeException());
			}
		}
		return mloader;
	}

	protected void activate(ComponentContext context)
			throws ServletRuntimeException
	{
		// Each bundle is found as the one that provides the named API class.
		jsfBundle = packageAdmin.getBundle(FactoryFinder.class);
		servletBundle = packageAdmin.getBundle(Servlet.class);
		jasperBundle = packageAdmin.getBundle(HttpJspBase.class);
		jspBundle = packageAdmin.getBundle(JspContext.class);
		jstlBundle = packageAdmin.getBundle(Config.class);
		try
		{
			// Replaces the initial empty set with the JSF bundle's TLDs; an I/O failure stops
			// activation with a wrapped ServletRuntimeException.
			jsfBuildinTaglibs = searchMetaInfo(jsfBundle, "META-INF/tlds",
					".tld");
		}
		catch (Throwable e)
		{
			throw (ServletRuntimeException) SuperException.wrapFor(e,
					new ServletRuntimeException());
		}
	}
}
