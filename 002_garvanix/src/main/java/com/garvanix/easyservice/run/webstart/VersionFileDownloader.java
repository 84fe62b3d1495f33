/*
 * Brings a local folder in line with an update site's file list. The constructor indexes local
 * entries by path. fetchUpdateSiteInfo must run next, because it fills siteFileInfos and site,
 * which upateWhole reads. upateWhole deletes files the site no longer lists, picks new or changed
 * files by MD5 and downloads them with retries, reporting progress in thousandths to the optional
 * listener. backup separately copies a folder tree into a timestamped directory.
 */
package com.garvanix.easyservice.run.webstart;

import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.easyservice.run.Md5Util;
import com.garvanix.easyservice.run.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class VersionFileDownloader {

	UISynListener uiSynListener;

	UpdateSiteInfo site; // copy的站点

	UpdateSiteInfo localSite; // 本地站点

	Map<String, UpdateFileInfo> currentFileInfos; // 本地文件

	Map<String, UpdateFileInfo> siteFileInfos; // 站点文件

	HashSet<String> skipFolders = new HashSet<String>();

	boolean debug = false;

	/**
	 * Keys local entries by path, so a later duplicate path replaces an earlier one; localSite and
	 * its updateFileList must not be null.
	 */
	public VersionFileDownloader(UpdateSiteInfo localSite) {
		currentFileInfos = new HashMap<String, UpdateFileInfo>();
		for (UpdateFileInfo uf : localSite.updateFileList) {
			currentFileInfos.put(uf.path, uf);
		}
		this.localSite = localSite;
	}

	private void notifyMessage(int process, String msg) {
		if (uiSynListener != null) {
			uiSynListener.notifyMessage(process, msg);
		}
	}

	/**
	 * Parses the list file fetched from the local site's host URL, then rebuilds siteFileInfos
	 * keyed by getPath(); both messages pass -1, so the bar stays put.
	 */
	public UpdateSiteInfo fetchUpdateSiteInfo() throws Exception {

		URL url = new URL(localSite.calCompleteHostRoolURL() + "/"
				+ localSite.fileListXml);
		notifyMessage(-1, "正在下载" + url.toString() + " 完成0%");
		IEasyObjectXMLTransformer xtf = XMLUtil
				.getEasyObjectXMLTransformer();
		UpdateSiteInfo siteInfo = xtf.parse(url,
				UpdateSiteInfo.class);
		siteFileInfos = new HashMap<String, UpdateFileInfo>();
		for (UpdateFileInfo f : siteInfo.updateFileList) {
			siteFileInfos.put(f.getPath(), f);
		}
		notifyMessage(-1, "下载" + url.toString() + " 完成100%");
		site = siteInfo;
		return siteInfo;
	}

	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1, then closes both streams, so callers
	 * must not reuse them.
	 */
	public static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024 * 4];
		int c = 0;
		while ((c = in.read(buf)) > 0) {
			out.write(buf, 0, c);
		}
		out.close();
		in.close();
	}

	/**
	 * The source URL comes from localSite's host root, not from site, joined with the entry's
	 * relative path; an existing localFile is overwritten.
	 */
	public void download(UpdateFileInfo info, String localFile) throws Exception {
		URL url = new URL(localSite.calCompleteHostRoolURL() + "/" + info.path);
		InputStream in = url.openStream();
		OutputStream out = new FileOutputStream(localFile);
		pipe(in, out);
	}

	public void backup(File folder, File backupRoot) throws IOException {

		SimpleDateFormat sf = new SimpleDateFormat("yyMMdd_HHmmss");
		// Registering the backup root first stops the recursion from copying the backup into
		// itself when backupRoot lies inside folder.
		skipFolders.add(backupRoot.getAbsolutePath());
		String backName = folder.getName() + "_" + sf.format(new Date());
		File backFolder = new File(backupRoot, backName);
		backFolder.mkdirs();
		backupHelp(folder, backupRoot, backName);

	}

	/**
	 * Directories become subdirectories of backupDir, filled recursively by child name; plain
	 * files are byte-copied under the name backupFile.
	 */
	public void backupHelp(File file, File backupDir, String backupFile) throws IOException {
		if (skipFolders.contains(file.getAbsolutePath())) {
			return;
		}
		if (file.isDirectory()) {
			File backCurDir = new File(backupDir, backupFile);
			backCurDir.mkdir();
			for (String f : file.list()) {
				backupHelp(new File(file, f), backCurDir, f);
			}
		} else {
			InputStream in = new FileInputStream(file);
			File backFilePath = new File(backupDir, backupFile);
			OutputStream out = new FileOutputStream(backFilePath);
			System.out.println("copy " + file + " to " + backFilePath.getAbsolutePath());
			pipe(in, out);
		}
	}

	/**
	 * Always prints msg to standard error; the pause happens only when debug is on, so each step
	 * can be watched.
	 */
	public void debugSleep(int time, String msg) {
		System.err.println(msg);
		if (debug)
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Deletion uses currentFileInfos, so only files recorded in the local list are removed;
	 * unlisted local files stay.
	 */
	public void upateWhole(File folder) throws Exception {
		ArrayList<UpdateFileInfo> taskFiles = new ArrayList<UpdateFileInfo>();
		// 删除多余的文件
		for (UpdateFileInfo cf : currentFileInfos.values()) {
			UpdateFileInfo f = siteFileInfos.get(cf.getPath());
			if (f == null) {
				taskFiles.add(cf);
			}
		}
		notifyMessage(0, "找到" + taskFiles.size() + "个已经废弃的文件需要删除");
		debugSleep(2000, "找到" + taskFiles.size() + "个已经废弃的文件需要删除");
		for (UpdateFileInfo df : taskFiles) {
			notifyMessage(0, "正在删除废弃文件" + df.getPath());
			new File(folder, df.getPath()).delete();
		}

		// 对比文件MD5码
		taskFiles.clear();

		notifyMessage(0, "已经清空本地无用文件，正在检测需要更新哪些文件......");
		debugSleep(2000, "已经清空本地无用文件，正在检测需要更新哪些文件......");

		// A file is queued when it has no local entry, when its local MD5 cannot be computed and
		// becomes null, or when the site MD5 is null or differs.
		for (UpdateFileInfo f : site.updateFileList) {
			UpdateFileInfo cf = currentFileInfos.get(f.getPath());
			if (cf == null) {
				taskFiles.add(f);
				continue;
			}
			try {
				cf.setMd5(Md5Util.compute(new File(folder, cf.getPath())));
			} catch (Exception e) {
				notifyMessage(0, "发现损坏的文件" + cf.getPath());
				cf.setMd5(null);
			}
			if (f.getMd5() == null || !f.getMd5().equals(cf.getMd5())) {
				taskFiles.add(f);
			}
		}
		// 下载不匹配的文件
		if (!taskFiles.isEmpty()) {
			notifyMessage(0, "发现" + taskFiles.size() + "个文件需要更新，正在下载新的文件......");
			debugSleep(2000, "发现" + taskFiles.size() + "个文件需要更新，正在下载新的文件......");
			// Each file is worth 1000/n thousandths; with 4 files, unit is 250, so the messages
			// report 0, 250, 500 and 750 before each download.
			float unit = (float) 1000 / taskFiles.size();
			int process = 0;
			float finished = 0;
			for (UpdateFileInfo f : taskFiles) {
				int tryCount = 0;
				notifyMessage((int) finished, "(" + (process) + "/" + taskFiles.size() + ")" + ", 正在下载文件" + f.getPath());
				// Rejects entries whose path resolves outside folder, such as one starting with
				// ../, before anything is written.
				if (!new File(folder, f.getPath()).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					throw new IOException("无法下载文件" + f.getPath());
				}
				while (true)
					try {
						File localFile = new File(folder, f.getPath());
						if (!localFile.getParentFile().exists()) {
							localFile.getParentFile().mkdirs();
						}
						download(f, localFile.getAbsolutePath());
						process++;
						finished += unit;
						break;
					} catch (Throwable e) {
						tryCount++;
						// tryCount exceeds 3 only on the fourth failure, so a file gets four
						// attempts before the whole update aborts with an IOException; files
						// already downloaded stay.
						if (tryCount > 3) {
							throw new IOException("无法下载文件" + f.getPath());
						} else {
							notifyMessage((int) finished, "(" + (process) + "/" + taskFiles.size() + ")" + ", 重试第" + tryCount + "次下载文件" + f.getPath());
						}
					}
			}
		}
	}

	public HashSet<String> getSkipFolders() {
		return skipFolders;
	}

	public void setSkipFolders(HashSet<String> skipFolders) {
		this.skipFolders = skipFolders;
	}

	public UISynListener getUiSynListener() {
		return uiSynListener;
	}

	public void setUiSynListener(UISynListener uiSynListener) {
		this.uiSynListener = uiSynListener;
	}

	public UpdateSiteInfo getSite() {
		return site;
	}

	public void setSite(UpdateSiteInfo site) {
		this.site = site;
	}

	public UpdateSiteInfo getLocalSite() {
		return localSite;
	}

	public void setLocalSite(UpdateSiteInfo localSite) {
		this.localSite = localSite;
	}

	public Map<String, UpdateFileInfo> getCurrentFileInfos() {
		return currentFileInfos;
	}

	public void setCurrentFileInfos(Map<String, UpdateFileInfo> currentFileInfos) {
		this.currentFileInfos = currentFileInfos;
	}

	public Map<String, UpdateFileInfo> getSiteFileInfos() {
		return siteFileInfos;
	}

	public void setSiteFileInfos(Map<String, UpdateFileInfo> siteFileInfos) {
		this.siteFileInfos = siteFileInfos;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
