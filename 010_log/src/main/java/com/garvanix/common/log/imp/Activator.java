/*
 * On bundle start, points Commons Logging at MyLogFactory and uses reflection to swap the JDK
 * LogManager's internal logger table for one that creates a LogImp for any unknown name. If any
 * reflective step fails, the JDK integration is skipped with a printed notice, but the bundle
 * context is still handed to LogManager.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.FieldAccesser;
import com.garvanix.common.reflect.ObjectRef;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator{

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void start(BundleContext context){
		try{
			System.getProperties().setProperty(LogFactory.class.getName(),
					MyLogFactory.class.getName());
			final LogFactory lf = new MyLogFactory();
			// Replaces the factory's "factories" table with an MHashtable through reflection.
			FieldAccesser<LogFactory, Hashtable> factoryMapAccesser = new FieldAccesser<LogFactory, Hashtable>(lf, "factories");
			factoryMapAccesser.set(new MHashtable());
	
			final java.util.logging.LogManager logManager = java.util.logging.LogManager.getLogManager();
	
			// The field holding named loggers is looked up first as "loggers", then as
			// "namedLoggers".
			Field f = ClassInfo.searchField(logManager.getClass(),"loggers");
			if(f==null)
				f = ClassInfo.searchField(logManager.getClass(),"namedLoggers");
			
			FieldAccesser<java.util.logging.LogManager, Hashtable<String, Logger>> logManagerAccesser = new FieldAccesser<java.util.logging.LogManager, Hashtable<String, Logger>>(
					logManager,f);
	
			// Shared by get and put: get records the resolved name here before addLogger calls
			// put, so put files the new LogImp under that name instead of the key it is handed.
			final ObjectRef<String> curKey = new ObjectRef<String>();
			Hashtable mylogtable = new Hashtable() {
				public synchronized Object get(Object key) {
					if(LogImp.INIT_NAME.equals(key))
						return null;
					if (super.contains(key)) {
						return super.get(key);
					}
					// resolve the first caller outside java.util.logging as the logger name
					StackTraceElement[] sts = Thread.currentThread().getStackTrace();
					boolean begin = false;
					String cn = key.toString();
					// Skips frames until the first java.util.logging frame, then takes the class
					// of the next frame outside that package as the name; if no such frame exists,
					// the requested key is kept.
					for (int i = 0; i < sts.length; i++) {
						String sn = sts[i].getClassName();
						if(sn.startsWith("java.util.logging.")){
							begin = true;
						}else{
							if(begin){
								cn = sn;
								break;
							}
						}
					}
					LogImp rt = (LogImp) lf.getInstance(cn);
					curKey.setValue(cn);
					logManager.addLogger(rt);
					return super.get(cn);
				}
				
				// A LogImp, given directly or inside a WeakReference, is stored under curKey; any
				// other value keeps its given key.
				public synchronized Object put(Object key, Object value) {
					Object wro = value;
					if(value instanceof WeakReference){
						WeakReference wr = (WeakReference) value;
						wro = wr.get();
					}
					if(wro instanceof LogImp){
						return super.put(curKey.getValue(), value);
					}
					return super.put(key, value);
				}
				
			};
	
			logManagerAccesser.set(mylogtable);
		}catch(Throwable e){
			e.printStackTrace();
			System.out.println("JDK版本过高，忽略JDK Logger的集成");
		}
		
		// Runs outside the try, so LogManager gets the context even when the JDK hook fails.
		LogManager.instance.setBundleContext(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		
	}
	


}
