/*
 * Prints each classpath root of the context class loader, stepping up one directory for roots
 * ending in /bin/. It then sets the default locale to simplified Chinese and writes one info
 * message through a mock log.
 */
package com.garvanix.common.log.test;

import com.garvanix.common.i18n.impl.I18nServiceImp;
import com.garvanix.common.log.ILog;
import com.garvanix.common.log.imp.OSGILog;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

public class LogTest {

	public static void main(String[] args) {
		try {
			URL[] ldurls = I18nServiceImp.classPathRoots(Thread.currentThread().getContextClassLoader());
			for (URL ldurl : ldurls) {
				try {
					if (ldurl.getFile().endsWith("/bin/")) {
						ldurl = new URL(ldurl.toString() + "../");
					}
					System.out.println(ldurl.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			ILog log = OSGILog.getMock();
			log.info("haha osgi log");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
