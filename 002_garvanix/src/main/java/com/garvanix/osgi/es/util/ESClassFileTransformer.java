package com.garvanix.osgi.es.util;

import javassist.ClassPool;
import javassist.LoaderClassPath;

/**
 * Class-file work for the runtime (javassist).
 */
public class ESClassFileTransformer {

	/**
	 * @return a class pool that finds classes through the loader (and the system path)
	 */
	public static ClassPool createClassPool(ClassLoader loader) {
		ClassPool cp = new ClassPool(true);
		if (loader != null) {
			cp.appendClassPath(new LoaderClassPath(loader));
		}
		cp.appendClassPath(new LoaderClassPath(ESClassFileTransformer.class.getClassLoader()));
		return cp;
	}
}
