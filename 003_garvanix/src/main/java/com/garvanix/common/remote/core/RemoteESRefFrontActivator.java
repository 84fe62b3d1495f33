/*
 * Watches bundles and, when one starts, builds proxy classes at runtime for component references
 * that the service manager marks as needing a front class. Each proxy, named after the reference
 * interface plus "Imp", extends RemoteESRefFront and implements the reference interface. It stores
 * the remote object in a field typed to the original interface and forwards each method to it. The
 * class is defined in the bundle's class loader through reflective calls to
 * ClassLoader.defineClass. Its component then gets three static one-to-one references for
 * transport, binding and protocol provider, each filtered by the protocol of the service URL, and
 * is activated. Already active bundles are replayed when the component itself activates.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.es.ComponentConfig;
import com.garvanix.common.es.ESRefInfo;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.log.IMLog;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IRemoteProtocolProvider;
import com.garvanix.common.remote.ITransport;
import com.garvanix.common.remote.ServiceURL;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import com.garvanix.osgi.es.util.ESClassFileTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.component.ComponentContext;

@EasyService(noservice = true)
public class RemoteESRefFrontActivator implements SynchronousBundleListener {
	@ESRef
	IMLog log;
	@ESRef
	IEasyServiceManager easyServiceManager;

	/**
	 * Reflective handles to ClassLoader.defineClass. The first takes name, bytes, offset and
	 * length; the second also takes a ProtectionDomain.
	 */
	private static Method defineClass1;
	private static Method defineClass2;

	static {
		try {
			// The lookup runs privileged because getDeclaredMethod on ClassLoader can be checked
			// by a security manager. Failure aborts class initialization with a RuntimeException.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					Class cl = Class.forName("java.lang.ClassLoader");
					defineClass1 = cl.getDeclaredMethod("defineClass",
							new Class[] { String.class, byte[].class,
									int.class, int.class });
					defineClass2 = cl.getDeclaredMethod("defineClass",
							new Class[] { String.class, byte[].class,
									int.class, int.class, ProtectionDomain.class });
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			throw new RuntimeException("cannot initialize ESRemoteServiceContainer",
					pae.getException());
		}
	}

	private void registerRemoteServices(Bundle bundle)
			throws ClassNotFoundException, NotFoundException,
			CannotCompileException, MalformedURLException {
		EasyServiceManagerImp esm = EasyServiceManagerImp.getSingle();
		Collection<ComponentConfig> list = this.easyServiceManager
				.getDSMapFromCache(bundle).values();
		if(list.isEmpty()){
			return ;
		}
		// The loop below reads the same cache again and activates new components. It therefore
		// iterates over a snapshot rather than the live values view.
		List<ComponentConfig> copy = new ArrayList<ComponentConfig>();
		copy.addAll(list);
		list = copy;
		
		for (ComponentConfig cd : list) {
			cd.getService();
			ClassLoader loader = this.easyServiceManager
					.getBunldeClassLoader(bundle);
			ClassPool cpl = ESClassFileTransformer.createClassPool(loader);
			String impName = cd.getName();
			Class impcls = bundle.loadClass(impName);
			
			for (ESRefInfo ref : cd.getRefMap().values()) {
				if (this.easyServiceManager.isRefFrontClassNeedCreated(ref)) {
					// Returns the name of the original interface, which gives the type of the
					// proxy's remote field and the target of its casts.
					String orgitf = easyServiceManager.removeRefFrontClass(ref);
					
					// Example: a reference interface a.b.IFoo yields a generated class
					// a.b.IFooImp.
					String clzName = ref.getRefInterface() + "Imp";
					CtClass itf = cpl.get(ref.getRefInterface());
					CtClass proxyclz = cpl.makeClass(clzName);
					proxyclz.setInterfaces(new CtClass[] { itf });
					proxyclz.setSuperclass(cpl.get(RemoteESRefFront.class
							.getName()));
					proxyclz.addField(new CtField(cpl.get(orgitf), "remote",
							proxyclz));
					// The reference interface must extend at least one interface. Otherwise index
					// 0 throws, and bundleChanged logs the error. The URL is the reference's base
					// URL followed by that first super-interface's name.
					String orgItf = itf.getInterfaces()[0].getName();
					String fullUrl = ref
							.getRemoteBaseURL() + orgItf;
					
					ServiceURL url = new ServiceURL(fullUrl);
					// fullUrl is pasted into the generated source as a string literal, so it must
					// be valid inside Java quotes.
					proxyclz.addMethod(CtNewMethod
							.make("public  com.garvanix.common.remote.ServiceURL getURL(){ return new com.garvanix.common.remote.ServiceURL(\""+fullUrl+"\"); }", proxyclz));
					StringBuffer acbody = new StringBuffer();
					acbody.append("super.activate($1);");
					proxyclz
							.addMethod(CtNewMethod
									.make(
											"protected void activate(org.osgi.service.component.ComponentContext context) throws javax.naming.NamingException {"
													+ acbody + "}", proxyclz));
					proxyclz
							.addMethod(CtNewMethod
									.make(
											"public void setRemote(Object remote){ this.remote = ( "
													+ orgitf
													+ ")remote;  }"
													, proxyclz));
					// Every non-final, non-protected method of the interface gets a body that
					// forwards to the remote field; final and protected methods are skipped.
					for (CtMethod m : itf.getMethods()) {
						int mr = m.getModifiers();
						if (Modifier.isFinal(mr) || Modifier.isProtected(mr))
							continue;
						proxyclz.addMethod(CtNewMethod.make(m.getReturnType(),
								m.getName(), m.getParameterTypes(), m
										.getExceptionTypes(), this
										.createMethodHelp(m, orgitf), proxyclz));
					}

					// Adds a visible @EasyService annotation so the service manager picks the
					// class up as a component. Visible annotations need at least the Java 5 class
					// file version, which is set next.
					ClassFile proxyclzFile = proxyclz.getClassFile();
					ConstPool cp = proxyclzFile.getConstPool();
					AnnotationsAttribute attr = new AnnotationsAttribute(cp,
							AnnotationsAttribute.visibleTag);
					Annotation es = new Annotation(
							"com.garvanix.common.annotations.es.EasyService", cp);
					attr.setAnnotation(es);
					proxyclzFile.addAttribute(attr);
					proxyclzFile.setVersionToJava5();
					// Defined with the implementation class's protection domain, so the proxy gets
					// the same permissions as the bundle's own code.
					toClass(proxyclz, loader, impcls.getProtectionDomain());
					
					bundle.loadClass(clzName);
					bundle.loadClass(orgitf);
					
					
					// The config for the generated class is used right away. If it is missing, the
					// call throws and the error is caught and logged by bundleChanged.
					ComponentConfig last = easyServiceManager
					.getDSMapFromCache(bundle).get(clzName);
					last.getService().setImmediate(true);
					ESRefInfo trd = new ESRefInfo();
					trd.setName("tRef");
					trd.setRefInterface(ITransport.class.getName());
					// The filter is built from the URL's transport protocol; a protocol "http"
					// gives "(protocol=http)".
					trd.setTarget("(protocol="+url.getTransportProtocol()+")");
					trd.setPolicy(ESRef.PolicyType.STATIC);
					trd.setCardinality(ESRef.CardinalityType.ONE_ONE);
					last.addRef(trd);
					
					ESRefInfo brd = new ESRefInfo();
					brd.setName("bRef");
					brd.setRefInterface(IBinding.class.getName());
					brd.setTarget("(protocol="+url.getBindingProtocol()+")");
					brd.setPolicy(ESRef.PolicyType.STATIC);
					brd.setCardinality(ESRef.CardinalityType.ONE_ONE);
					last.addRef(brd);
					
					
					ESRefInfo prd = new ESRefInfo();
					prd.setName("pRef");
					prd.setRefInterface(IRemoteProtocolProvider.class.getName());
					prd.setTarget("(protocol="+url.getServiceProtocol()+")");
					prd.setPolicy(ESRef.PolicyType.STATIC);
					prd.setCardinality(ESRef.CardinalityType.ONE_ONE);
					last.addRef(prd);
					
					List<ComponentConfig> enableList = new ArrayList<ComponentConfig>();
					enableList.add(last);
					 
					log.debug("starting :"+last.getName());
					// Only the generated component is activated, after its three references have
					// been added.
					esm.getDynamicServiceActivator().activate(enableList,bundle);
			}
			}
		}
	}

	private void unregisterRemoteServices(Bundle bundle) {}

	/**
	 * Builds the delegate body, with Javassist's $$ expanding to all parameters. For a method find
	 * the result is "return remote.find($$);".
	 */
	String createMethodHelp(CtMethod m, String orgitf) throws NotFoundException {
		StringBuffer rt = new StringBuffer();
		if (m.getReturnType() != null)
			rt.append("return ");

		rt.append("remote.").append(m.getName()).append("($$);");

		return rt.toString();
	}

	/**
	 * stopPruning keeps the CtClass usable after toBytecode, and defrost allows it to be changed
	 * again. A null domain selects the four-argument defineClass and any other domain the
	 * five-argument one. The bytes are always passed whole, from offset 0 to their length.
	 */
	public static Class toClass(CtClass ct, ClassLoader loader, ProtectionDomain domain) throws CannotCompileException {
		byte[] b;
		try {
			ct.stopPruning(true);
			b = ct.toBytecode();
			ct.defrost();

		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CannotCompileException(e);
		}

		Method method;
		Object[] args;
		if (domain == null) {
			method = defineClass1;
			args = new Object[] { ct.getName(), b, new Integer(0),
					new Integer(b.length) };
		} else {
			method = defineClass2;
			args = new Object[] { ct.getName(), b, new Integer(0),
					new Integer(b.length), domain };
		}
		try {
			return toClass2(method, loader, args);
		} catch (RuntimeException e) {
			throw e;
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so the CannotCompileException carries the loader's
			// own error.
			throw new CannotCompileException(e.getTargetException());
		} catch (Exception e) {
			throw new CannotCompileException(e);
		}
	}

	/**
	 * Synchronized because accessibility is switched on and back off around the invoke. Concurrent
	 * callers would otherwise turn it off while another call is in progress.
	 */
	private static synchronized Class toClass2(Method method,
			ClassLoader loader, Object[] args) throws Exception {
		method.setAccessible(true);
		Class clazz = (Class) method.invoke(loader, args);
		method.setAccessible(false);
		return clazz;
	}

	/**
	 * Bundles that were already active never fire STARTED again, so a STARTED event is synthesized
	 * for each one before listening for later changes.
	 */
	protected void activate(ComponentContext context) {
		BundleContext bc = context.getBundleContext();

		// Handle the bundles that are already active
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (bundles[i].getState() == Bundle.ACTIVE) {
				bundleChanged(new BundleEvent(BundleEvent.STARTED, bundles[i]));
			}
		}

		// Now listen for bundles that change later
		bc.addBundleListener(this);
	}

	protected void deactivate(ComponentContext context) {
		BundleContext bc = context.getBundleContext();
		bc.removeBundleListener(this);
	}

	/**
	 * Runs synchronously with the bundle event. Every Throwable is logged rather than rethrown, so
	 * a failure for one bundle leaves the listener registered.
	 */
	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();
		try {
			switch (event.getType()) {
			case BundleEvent.STARTED:
				registerRemoteServices(bundle);
				break;
			case BundleEvent.STARTING:
				unregisterRemoteServices(bundle);
				break;
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);

		}
	}
}
