/*
 * Describes OSGi-registered services for remote callers. queryAllService walks every bundle's
 * registered services and emits one descriptor per interface name, attaching method descriptors
 * from queryMethodDescriptors. That method builds method signatures from the mangled class info of
 * an interface and caches them by name. queryAllService reads the BundleContext stored by
 * activate.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ParamList;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.remote.IRemoteServiceDiscoverer;
import com.garvanix.common.remote.MethodDescriptor;
import com.garvanix.common.remote.ParamDescriptor;
import com.garvanix.common.remote.ServiceSimpleDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@EasyService
public class RemoteServiceDiscoverer implements IRemoteServiceDiscoverer {
	@ESRef
	IEasyServiceManager serviceFinder;
	/**
	 * A concurrent map, so several request threads may read and fill it; two threads missing the
	 * same key each build the array, and the later put wins.
	 */
	Map<String, MethodDescriptor[]> caches = new ConcurrentHashMap<String, MethodDescriptor[]>();
	MangleClassInfoPool mangleClassInfoPool = MangleClassInfoPool.getDefault();
	
	public List<ServiceSimpleDescriptor> queryAllService() {
		List<ServiceSimpleDescriptor> rt = new ArrayList<ServiceSimpleDescriptor>();
		for (Bundle b: bundleContext.getBundles()) {
			// Bundle label used both as a property and as the bundle name, e.g. symbolic name a.b
			// at version 1.0 gives "a.b_1.0".
			String bn = b.getSymbolicName() + "_" + b.getHeaders().get("Bundle-Version");
			ServiceReference[] srs = b.getRegisteredServices();
			if (srs != null) {
				for (ServiceReference sr:srs) {
					String [] ocs = (String[]) sr.getProperty("objectClass");
					// A registration under several interfaces yields one descriptor per interface,
					// each carrying every other property of the registration as a string.
					for (String oc: ocs) {
						ServiceSimpleDescriptor sd = new ServiceSimpleDescriptor();
						sd.getProperties().put("bundle", bn);
						for (String k: sr.getPropertyKeys()) {
							Object v = sr.getProperty(k);
							if (!k.equals("objectClass"))
								sd.getProperties().put(k, v.toString());
						}
						sd.setBundleName(bn);
						sd.setName(oc);
						sd.setMethodDescriptors(queryMethodDescriptors(oc));
						rt.add(sd);
					}
				}
			}
		}
		
		return rt;
	}

	@Override
	public MethodDescriptor[] queryMethodDescriptors(String service) {
		// The service object is only checked for presence; methods come from the class info for
		// the interface name. A missing service or a ClassNotFoundException returns null and
		// caches nothing, so the next call tries again.
		MethodDescriptor[] rt = caches.get(service);
		if (rt == null) {
			Object s = serviceFinder.getService(
					this.getClass(), null, service,
					null);
			if (s == null) {
				return null;
			}
			try {
				MangleClassInfo classInfo = mangleClassInfoPool.getMangleClassInfo(service);
				ArrayList<MethodDescriptor> tmplist = new ArrayList<MethodDescriptor>();
				for (Method m : classInfo.getMethods()) {
					MethodDescriptor md = new MethodDescriptor();
					md.setName(m.getName());
					md.setReturnType(m.getReturnType().getName());
					ParamList pl = m.getAnnotation(ParamList.class);
					ParamDescriptor[] pdl = new ParamDescriptor[m
							.getParameterTypes().length];
					String[] pn = null;
					// Without @ParamList, parameters are named by position, e.g. a two-argument
					// method gets "0" and "1"; with it, the listed names are paired with parameter
					// types by index.
					if (pl == null) {
						pn = new String[m.getParameterTypes().length];
						for (int i = 0; i < pn.length; i++) {
							pn[i] = i + "";
						}
					} else {
						pn = pl.value();
					}
					for (int i = 0; i < pn.length; i++) {
						ParamDescriptor pd = new ParamDescriptor();
						pd.setName(pn[i]);
						pd.setType(m.getParameterTypes()[i].getName());
						pdl[i] = pd;
					}
					md.setParams(pdl);
					tmplist.add(md);
				}
				rt = new MethodDescriptor[tmplist
						.size()];
				tmplist.toArray(rt);
				caches.put(service, rt);
			} catch (ClassNotFoundException e) {
				return null;
			}

		}
		return rt;
	}
	
	BundleContext bundleContext;
	
	protected void activate(ComponentContext context) {
		this.bundleContext = context.getBundleContext();
	}

}
