package com.garvanix.common.remote.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The method indexes of remote interfaces, by interface name.
 */
public class MangleClassInfoPool {
	private static final MangleClassInfoPool defaultPool = new MangleClassInfoPool();
	final ConcurrentHashMap<String, MangleClassInfo> infos = new ConcurrentHashMap<String, MangleClassInfo>();

	public static MangleClassInfoPool getDefault() {
		return defaultPool;
	}

	/**
	 * @param className loaded through the context class loader, else through this bundle's loader
	 */
	public MangleClassInfo getMangleClassInfo(String className) throws ClassNotFoundException {
		MangleClassInfo rt = infos.get(className);
		if (rt == null) {
			Class c = null;
			ClassLoader tccl = Thread.currentThread().getContextClassLoader();
			if (tccl != null) {
				try {
					c = tccl.loadClass(className);
				} catch (ClassNotFoundException e) {
					// try our own loader
				}
			}
			if (c == null) {
				c = Class.forName(className);
			}
			rt = new MangleClassInfo(c);
			MangleClassInfo old = infos.putIfAbsent(className, rt);
			if (old != null) {
				rt = old;
			}
		}
		return rt;
	}
}
