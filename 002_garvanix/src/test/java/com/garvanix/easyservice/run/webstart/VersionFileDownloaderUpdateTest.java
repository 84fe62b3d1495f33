/*
 * Runs a JDK HttpServer that serves files from a site folder and records each requested path, then
 * drives VersionFileDownloader against a local install folder. Each test writes the site files and
 * their updateSite.xml list with MD5 sums, then builds the local UpdateSiteInfo describing the
 * installed state. The recorded paths show what was fetched, and the install folder shows what was
 * written or deleted.
 */
package com.garvanix.easyservice.run.webstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.easyservice.run.Md5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Updates an installation from a site served on 127.0.0.1.
 */
public class VersionFileDownloaderUpdateTest {
	/**
	 * The nanoTime suffix gives each test a fresh folder, so files from earlier runs do not affect
	 * the MD5 checks.
	 */
	File root = new File("target/webstart-" + System.nanoTime());
	File site = new File(root, "site/r");
	File install = new File(root, "install");
	HttpServer server;
	/**
	 * Synchronized because the server's thread adds to it while the test thread reads it.
	 */
	List<String> fetched = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				fetched.add(path);
				// Paths resolve against site's parent, so a request for /r/x maps to site/r/x and
				// the root must match local.root.
				File f = new File(site.getParentFile(), path);
				ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
				if (f.isFile()) {
					VersionFileDownloader.pipe(new FileInputStream(f), ex.getResponseBody());
				}
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static File write(File dir, String path, String content) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	static String read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	static UpdateFileInfo file(String path, String md5) {
		UpdateFileInfo f = new UpdateFileInfo();
		f.path = path;
		f.md5 = md5;
		return f;
	}

	/**
	 * Points the local info at this server with root r and updateSite.xml as the list, so the list
	 * is fetched from /r/updateSite.xml.
	 */
	VersionFileDownloader downloader(UpdateSiteInfo local) {
		local.host = "127.0.0.1";
		local.port = String.valueOf(server.getAddress().getPort());
		local.root = "r";
		local.fileListXml = "updateSite.xml";
		return new VersionFileDownloader(local);
	}

	/**
	 * Takes alternating path and content arguments, e.g. ("a.txt", "x", "b.txt", "y"), writes each
	 * file under site and lists it with its computed MD5; the app name is demo.
	 */
	void site(String... pathsAndContents) throws Exception {
		StringBuilder xml = new StringBuilder("<UpdateSiteInfo appName=\"demo\" appVersion=\"2\"><updateFileList>");
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File f = write(site, pathsAndContents[i], pathsAndContents[i + 1]);
			xml.append("<file path=\"").append(pathsAndContents[i]).append("\" md5=\"").append(Md5Util.compute(f)).append("\"/>");
		}
		write(site, "updateSite.xml", xml.append("</updateFileList></UpdateSiteInfo>").toString());
	}

	@Test
	public void onlyNewChangedAndMismatchedFilesAreFetchedAndRemovedOnesDeleted() throws Exception {
		site("same.txt", "same", "changed.txt", "v2", "sub/new.txt", "new", "corrupt.txt", "good");
		UpdateSiteInfo local = new UpdateSiteInfo();
		local.updateFileList.add(file("same.txt", Md5Util.compute(write(install, "same.txt", "same"))));
		local.updateFileList.add(file("changed.txt", Md5Util.compute(write(install, "changed.txt", "v1"))));
		local.updateFileList.add(file("removed.txt", Md5Util.compute(write(install, "removed.txt", "old"))));
		local.updateFileList.add(file("corrupt.txt", Md5Util.compute(new File(site, "corrupt.txt"))));
		write(install, "corrupt.txt", "damaged locally");

		VersionFileDownloader vf = downloader(local); // no listener: progress messages are dropped
		assertEquals("demo", vf.fetchUpdateSiteInfo().appName);
		vf.upateWhole(install);

		// Requests may arrive in any order, so the paths are sorted before comparing; same.txt
		// must be absent.
		Collections.sort(fetched);
		assertEquals("[/r/changed.txt, /r/corrupt.txt, /r/sub/new.txt, /r/updateSite.xml]", fetched.toString());
		assertFalse(new File(install, "removed.txt").exists());
		assertEquals("same v2 new good", read(new File(install, "same.txt")) + " " + read(new File(install, "changed.txt"))
				+ " " + read(new File(install, "sub/new.txt")) + " " + read(new File(install, "corrupt.txt")));
	}

	@Test
	public void entryWithoutMd5IsFetchedAndMissingSiteFileFails() throws Exception {
		write(site, "updateSite.xml", "<UpdateSiteInfo><updateFileList><file path=\"nomd5.txt\"/></updateFileList></UpdateSiteInfo>");
		write(site, "nomd5.txt", "x");
		UpdateSiteInfo local = new UpdateSiteInfo();
		local.updateFileList.add(file("nomd5.txt", null));
		write(install, "nomd5.txt", "x");
		VersionFileDownloader vf = downloader(local);
		vf.fetchUpdateSiteInfo();
		vf.upateWhole(install);
		assertTrue(fetched.contains("/r/nomd5.txt"));

		new File(site, "nomd5.txt").delete();
		try {
			vf.upateWhole(install);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nomd5.txt"));
		}
	}
}
