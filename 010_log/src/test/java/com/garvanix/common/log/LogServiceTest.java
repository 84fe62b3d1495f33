/*
 * Exercises the log module through OSGILog.getMock configured by the test server.xml. It checks
 * that calls are routed by the caller's package to file targets with their own levels, that one
 * package logs asynchronously, and that commons-logging and MLog reach their targets. It also
 * checks that a FileTarget writes again after close, and that a full asynchronous buffer does not
 * deadlock. Assertions read back today's files under target/logs through file().
 */
package com.garvanix.common.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.log.async.AsyncCaller;
import com.garvanix.common.log.config.AsynConfig;
import com.garvanix.common.log.imp.AsynLogImp;
import com.garvanix.common.log.imp.MyLogFactory;
import com.garvanix.common.log.imp.OSGILog;
import com.garvanix.common.log.routed.RoutedCaller;
import com.garvanix.common.log.target.ConsoleTarget;
import com.garvanix.common.log.target.FileTarget;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.LogFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogServiceTest {
	static ILog log;

	@BeforeClass
	public static void mock() {
		// The property has to be set before getMock so that the log configuration is read from the
		// test server.xml.
		System.setProperty("GARVANIX_ES_CFG_PATH", new File("target/test-classes/conf/server.xml").getAbsolutePath());
		log = OSGILog.getMock();
	}

	/**
	 * Reads today's file of a target, named like main-yyyy-MM-dd.log; a missing file reads as ""
	 * so the assertion fails instead of throwing.
	 */
	static String file(String target) throws Exception {
		File f = new File("target/logs", target + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8")) : "";
	}

	@Test
	public void callsRoutedToTheLogOfTheCallersPackage() throws Exception {
		log.info("default info line");
		log.debug("default debug line");
		// RoutedCaller lives in the routed package, so this debug line goes to that package's
		// target, which lets debug through, while the default log drops debug.
		RoutedCaller.debug(log, "routed debug line");
		assertTrue(file("main").contains("default info line"));
		assertFalse("below the default level", file("main").contains("default debug line"));
		assertTrue(file("routed").contains("routed debug line"));
		assertFalse(file("main").contains("routed debug line"));
	}

	@Test
	public void asynchronousLogFlushesLater() throws Exception {
		AsyncCaller.info(log, "async line");
		// Polls every 100 ms, at most 50 times (about 5 seconds), because the asynchronous log
		// writes the line later from another thread.
		for (int i = 0; i < 50 && !file("async").contains("async line"); i++) {
			Thread.sleep(100);
		}
		assertTrue(file("async").contains("async line"));
	}

	@Test
	public void commonsLoggingAndMLog() throws Exception {
		// The system property makes LogFactory create its logs through MyLogFactory; the name
		// com.garvanix.common.log.routed.Other falls in the routed package, so the line lands in
		// the routed file.
		System.setProperty(LogFactory.class.getName(), MyLogFactory.class.getName());
		LogFactory.getLog("com.garvanix.common.log.routed.Other").debug("commons line");
		assertTrue(file("routed").contains("commons line"));

		MLog.getLog().info("mlog line");
		// MLog's output is searched across every file in ~/calis/log, since the test does not pin
		// a file name there.
		File dir = new File(System.getProperty("user.home"), "calis/log");
		boolean found = false;
		for (File f : dir.listFiles()) {
			found |= new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8")).contains("mlog line");
		}
		assertTrue(found);
	}

	@Test
	public void fileTargetWritesAgainAfterClose() throws Throwable {
		FileTarget target = new FileTarget();
		target.setId("reopened");
		// ROOTDIR is target/logs, so file("reopened") finds what this target writes.
		target.init(Collections.singletonMap(FileTarget.ROOTDIR, "target/logs"));
		target.save(MessageLevel.info, "before close", null);
		target.close();
		// Saving after close must open the file again; the assertion fails if the closed target
		// drops the line.
		target.save(MessageLevel.info, "after close", null);
		assertTrue(file("reopened").contains("after close"));
	}

	@Test
	public void aFullBufferWhileTheSaveThreadWritesDoesNotDeadlock() throws Exception {
		final CountDownLatch saving = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		AsynConfig cfg = new AsynConfig();
		// With bufferSize 1, a single queued message fills the buffer.
		cfg.bufferSize = 1;
		cfg.flushTime = 50;
		final AsynLogImp asyn = new AsynLogImp(cfg);
		// This save blocks on release, so the save thread stays inside a write while the test
		// fills the buffer.
		asyn.addTarget(new ConsoleTarget() {
			public void save(MessageLevel l, Object o, Throwable t, Date time) throws Throwable {
				saving.countDown();
				release.await();
			}
		});
		asyn.log(MessageLevel.info, "first", null);
		// Waits until the save thread is inside save with "first", so "second" has to queue.
		saving.await();
		// the save thread writes "first"; "second" fills the buffer, "third" waits for room
		asyn.log(MessageLevel.info, "second", null);
		Thread producer = new Thread() {
			public void run() {
				asyn.log(MessageLevel.info, "third", null);
			}
		};
		producer.start();
		// Loops until the producer is blocked on a monitor while logging "third" against the full
		// buffer.
		while (producer.getState() != Thread.State.BLOCKED) {
			Thread.sleep(10);
		}
		release.countDown();
		// Once save is released, "third" must get through within 5 seconds; a producer still alive
		// after that means the log calls are stuck.
		producer.join(5000);
		assertFalse(producer.isAlive());
	}
}
