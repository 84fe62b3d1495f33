/*
 * Prepares and starts an Equinox OSGi runtime. main reads BundleConfig.xml from the framework
 * directory into a StarterConfig and writes config.ini from it. When no console is present, it
 * swaps stdin for a blocking stream and sends stdout and stderr to timestamped files. It then
 * finds the run jar and clears the org.eclipse.osgi cache if that jar, a plugin or the bundle
 * config is newer, and finally hands the arguments to Equinox Main; any Throwable is printed, not
 * rethrown.
 */
package com.garvanix.easyservice.run;

import com.garvanix.common.xml.IEasyObjectXMLTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.equinox.launcher.Main;

/**
 * 用来启动EasyService的启动类
 * 
 */
public class EasyServiceFwkStarter {

	public static void main(String[] args) {
		// The framework directory is "garvanix" under the grandparent of the GARVANIX_ES_CFG_PATH
		// path; if that property is unset, new File(null) throws and the catch below prints it.
		File fwk = new File(new File(System.getProperty("GARVANIX_ES_CFG_PATH")).getParentFile().getParentFile(), "garvanix");
		try{
			IEasyObjectXMLTransformer xtf = XMLUtil.getEasyObjectXMLTransformer();
			StarterConfig cfg = xtf.parse(new File(fwk,"BundleConfig.xml").toURL(), StarterConfig.class);
			// config.ini becomes the config.tpl text followed by the osgi.bundles line built from
			// the parsed bundle list.
			cfg.toConfigIniFile(new File(fwk,"config.tpl"),new File(fwk,"config.ini"));
			
			// NO_CONSOLE wins over ECLIPSE_DEBUG_CONSOLE; without either, System.console() (a Java
			// 6 API, hence the 1.5 check) returning null means no console.
			boolean noConsole = false;	
			String vmVersion = System.getProperty("java.version");
			
			//如果当前系统属性中存在NO_CONSOLE,则不启用console
			if(System.getProperty("NO_CONSOLE") != null){
				noConsole = true;
			}//如果当前系统属性中存在ECLIPSE_DEBUG_CONSOLE，则启用console
			else if(System.getProperty("ECLIPSE_DEBUG_CONSOLE") != null){
				noConsole = false;
			}//对于Java6，如果没有控制台对象，说明是服务形态
			else if(!vmVersion.startsWith("1.5") && System.console() == null){
				noConsole = true;
			}
			
			if(noConsole){
				String osigConsoleDirDef = System.getProperty("OSGI_CONSOLE_DIR");
				File outputDir = new File(".");
				if(osigConsoleDirDef != null){
					outputDir = new File(osigConsoleDirDef);
				}
				//如果不存在控制台对象，将控制台输出写入文件
				System.setIn(new InputStream(){
					final byte[] lock = new byte[0];
					@Override
					public int read() throws IOException {
						synchronized(lock){
							try{
								lock.wait();
							}catch( InterruptedException e){
								//nothing
							}
						}
						return -1;
					}
					@Override
					public void close() throws IOException {
						synchronized(lock){
							try{
								lock.notify();
							}catch(Throwable t){
								//nothing
							}
						}
					}
				});
				// Files go to OSGI_CONSOLE_DIR or the working directory, named like
				// yyyy-MM-dd_HH_mm_ss.txt, with _err.txt for stderr.
				System.setOut(new PrintStream(new FileOutputStream(new File(outputDir, new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date())) + ".txt")));
				System.setErr(new PrintStream(new FileOutputStream(new File(outputDir, new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date())) + "_err.txt")));
			}
			
			System.out.println("检查run.jar的位置和时间戳");
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			
			File runjar = null;
			// Walks from the context loader up its parents; the first URL named run_*.jar wins,
			// and the labeled break leaves both loops.
			finf : while(loader != null){
				if(loader instanceof URLClassLoader){
					URLClassLoader urlclzLoader = (URLClassLoader)loader;
					URL[] urls = urlclzLoader.getURLs();
					if(urls != null){
						for(URL url : urls){
							File jarFile = new File(url.toURI());
							String name = jarFile.getName();
							if(name.startsWith("run_") && name.endsWith(".jar")){
								runjar = jarFile;
								break finf;
							}
						}
					}
				}
				loader = loader.getParent();
			}
			if(runjar == null){
				// Fallback: the jar or directory this class was loaded from.
				runjar = new File(EasyServiceFwkStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			}
			
			
			System.out.println("run.jar : " + runjar.getAbsolutePath() + " " + new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date(runjar.lastModified())));
			
			File osgiTmpDir = new File(runjar.getParent(), "org.eclipse.osgi");
			// A missing cache directory has lastModified 0, so an existing run jar always counts
			// as newer.
			if(runjar.lastModified() > osgiTmpDir.lastModified()){
				System.out.println("runjar比 osgiTmpDir要新，清空osgiTmpDir");
				deleteAll(osgiTmpDir);
			}
			else{
				File pluginDir = new File(runjar.getParent(), "plugins");
				for(File pjar : pluginDir.listFiles()){
					if(pjar.lastModified() > osgiTmpDir.lastModified()){
						System.out.println(pjar.getName() + "比 osgiTmpDir要新，清空osgiTmpDir");
						deleteAll(osgiTmpDir);
						break;
					}
				}
				
				File bundleConfigXml = new File(runjar.getParent(), "BundleConfig.xml");
				if(bundleConfigXml.lastModified() > osgiTmpDir.lastModified()){
					System.out.println(bundleConfigXml.getName() + "比 osgiTmpDir要新，清空osgiTmpDir");
					deleteAll(osgiTmpDir);
				}
			}
	        
	        // Starts Equinox with the original arguments only after config.ini and the cache are
	        // settled.
	        Main.main(args);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes depth-first, since File.delete fails on a non-empty directory; a path that does not
	 * exist is left untouched.
	 */
	public static void deleteAll(File f){
		if(f.isFile() && f.exists()){
			f.delete();
		}
		else if(f.isDirectory()){
			for(File sub : f.listFiles()){
				deleteAll(sub);
			}
			f.delete();
		}
	}
}
