/*
 * Runs the listed client test classes as one suite against the distribution started as a separate
 * process. Before any class runs, startProgram clears the old database, copies the build into
 * target/it-easyservice, sets the HTTP port to comtest.port, adds the sample entity bundle,
 * launches the JVM and polls until a service answers 200. After all classes, stopProgram ends that
 * process.
 */
package com.garvanix.easyservice.dist;

import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.remote.comtest.client.FileUploadTest;
import com.garvanix.common.remote.comtest.client.SimpeSSOTest;
import com.garvanix.common.remote.comtest.client.TestDataTypeEchoService;
import com.garvanix.common.remote.comtest.client.TestDataTypeEchoServiceForJacson;
import com.garvanix.common.remote.comtest.client.TestDataTypeEchoServiceForRest;
import com.garvanix.common.remote.comtest.client.TestSaabale;
import com.garvanix.common.remote.comtest.client.TestServletImp;
import com.garvanix.common.remote.comtest.client.TestSimpleTarget;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Starts the distribution the way the README says (on the port of system property comtest.port) and runs the
 * first commit's comtest client classes against it.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestDataTypeEchoService.class, TestDataTypeEchoServiceForRest.class,
		TestDataTypeEchoServiceForJacson.class, TestSaabale.class, TestSimpleTarget.class, TestServletImp.class,
		FileUploadTest.class, SimpeSSOTest.class, JsonCometCalls.class, LoginCaptchaJmxChecks.class, EntityCalls.class })
public class RunningProgramIT {
	// Static so stopProgram can reach it; it stays null if the start fails before launch.
	static Process program;

	@BeforeClass
	public static void startProgram() throws Exception {
		String port = System.getProperty("comtest.port");
		File home = new File("target/it-easyservice");
		// the program starts as shipped: no database of an earlier run
		File[] db = new File(home, "db").listFiles();
		// listFiles gives null when the db folder does not exist yet, as on a first run.
		for (int i = 0; db != null && i < db.length; i++) {
			db[i].delete();
		}
		// The copy overwrites files of an earlier run, but files not in the build stay.
		copy(new File("target/easyservice").toPath(), home.toPath());
		Path tpl = new File(home, "garvanix/config.tpl").toPath();
		// Replaces the port digits, so org.osgi.service.http.port=8080 becomes that key followed
		// by the comtest.port value.
		String cfg = new String(Files.readAllBytes(tpl), "UTF-8").replaceAll("org.osgi.service.http.port=\\d+", "org.osgi.service.http.port=" + port);
		Files.write(tpl, cfg.getBytes("UTF-8"));
		new File(home, "logs").mkdirs();
		// the sample entities of 005 (unit "sample" on jdbc/es) as a user adds a bundle (EntityCalls)
		File sample = new File(Dept.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.copy(sample.toPath(), new File(home, "garvanix/plugins/" + sample.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Path bundles = new File(home, "garvanix/BundleConfig.xml").toPath();
		// Inserts a bundle entry just before the closing bundles tag, so the sample starts at
		// level 5.
		Files.write(bundles, new String(Files.readAllBytes(bundles), "UTF-8").replace("</bundles>", "<bundle name=\""
				+ sample.getName() + "\" startLevel=\"5\" autoStart=\"true\"/></bundles>").getBytes("UTF-8"));
		List<String> cmd = new ArrayList<String>();
		// The same Java runtime as the test, which the JMX check compares against.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// the --add-opens of the build's es.jvm.opens (root pom), as the README's start command has them
		cmd.addAll(Arrays.asList(System.getProperty("es.jvm.opens").trim().split("\\s+")));
		// logins through the stand-in login module (conf/jaas.config, conf/users.properties)
		cmd.add("-Des.security.enabled=true");
		cmd.add("-DGARVANIX_ES_CFG_PATH=conf/server.xml");
		cmd.add("-DNO_CONSOLE=1");
		cmd.add("-DOSGI_CONSOLE_DIR=logs");
		cmd.add("-jar");
		cmd.add("garvanix/run_1.0.0.jar");
		cmd.add("-install");
		cmd.add("garvanix");
		cmd.add("-configuration");
		cmd.add("garvanix");
		// Run from the home folder so the relative paths conf/server.xml, logs and garvanix
		// resolve there; inheritIO puts the program's output in the build log.
		program = new ProcessBuilder(cmd).directory(home).inheritIO().start();
		// Calls minus with a=1 and b=1; a 200 answer means the program is up.
		URL probe = new URL("http://127.0.0.1:" + port + "/easyservice/" + "com.garvanix.common.remote.comtest.IDatatypeEchoService/minus?a=1&b=1");
		// At most 120 tries with 500 ms pauses, so about a minute plus connection time.
		for (int i = 0; i < 120; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) probe.openConnection();
				// Answers other than 200, like refused connections, count as not started yet.
				if (c.getResponseCode() == 200) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("the program did not start; see target/it-easyservice/logs");
	}

	static void copy(final Path from, final Path to) throws Exception {
		// Files.walk yields each directory before its contents, so every folder is created before
		// its files are copied; the stream is closed in finally.
		Stream<Path> all = Files.walk(from);
		try {
			for (Object o : all.toArray()) {
				Path p = (Path) o;
				// For the root the relative path is empty and t is the target itself; the string
				// form lets the target resolve it as its own path.
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			all.close();
		}
	}

	@AfterClass
	public static void stopProgram() throws Exception {
		if (program != null) {
			// waitFor after destroy makes sure the process has ended before the run goes on.
			program.destroy();
			program.waitFor();
		}
	}
}
