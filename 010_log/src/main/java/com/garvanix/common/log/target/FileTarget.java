/*
 * Appends log entries to UTF-8 files in a configured root directory, one file per id and day,
 * named id, a dash, the yyyy-MM-dd date and ".log". Either init checks the rootdir parameter, or
 * initRootDir sets the directory and opens the writer at once. Each public save builds the whole
 * entry as one string, and the synchronized save then rolls the writer on a date change, writes
 * and flushes. close drops the writer and clears lastDate, so the next write reopens the current
 * day's file.
 */
package com.garvanix.common.log.target;

import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.log.imp.AbstractTarget;
import com.garvanix.common.log.imp.FiledListFormatter;
import com.garvanix.common.log.imp.IFormatter;
import com.garvanix.common.log.imp.StatusAndMsg;
import com.garvanix.common.log.imp.TargetInitException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 实现日志系统的文件输出
 */
public class FileTarget extends AbstractTarget {
	public static final String FILE_TYPE = "file";
	/**
	 * SimpleDateFormat is not thread-safe, so formatting through this shared instance is done
	 * while holding a lock on it.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("HH:mm:ss");
	public static String ROOTDIR = "rootdir";
	public static String ID = "id";
	public Writer logWriter = null;
	public File root;
	public String lastDate = null;

	@Override
	public void init(Map<String, String> params) throws TargetInitException {
		StatusAndMsg sam = new StatusAndMsg();
		// A missing key and an unusable directory both set the status to false, and the exception
		// is raised once afterwards with the collected message.
		if (!params.containsKey(ROOTDIR)) {
			sam.setStatus(false);
			sam.addMsg("the File Target's root dir is not set");
		} else {
			String dirPath = params.get(ROOTDIR);
			if (!isValidDir(dirPath)) {
				sam.setStatus(false);
				sam.addMsg("the File Target's root dir[" + dirPath + "] is not valid or is write protected");
			} else {
				root = new File(dirPath);
			}
		}
		if (!sam.isTrue()) {
			throwError(sam);
		}

	}

	public void initRootDir(String dirPath) throws IOException {
		this.root = new File(dirPath);
		updateStream();
	}



	private boolean isValidDir(String tgt) {
		File tgtFile = new File(tgt);
		if (!tgtFile.exists()) {
			// Creation is attempted first, and the checks below then decide validity whether or
			// not it succeeded.
			tgtFile.mkdirs();
		}
		if (tgtFile.isDirectory() && tgtFile.canWrite()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the TargetInitException constructor by which of message and throwable are present, and
	 * does nothing when the status is null or true.
	 */
	private void throwError(StatusAndMsg sam) throws TargetInitException {
		if ((sam != null) && !sam.isTrue()) {
			if (sam.getMessage() != null) {
				if (sam.getThrowable() != null) {
					throw new TargetInitException(sam.getMessage(), sam.getThrowable());
				} else {
					throw new TargetInitException(sam.getMessage());
				}

			} else {
				if (sam.getThrowable() != null) {
					throw new TargetInitException(sam.getThrowable());
				} else {
					throw new TargetInitException();
				}
			}
		}
	}

	private void updateStream() throws IOException {
		String today;
		synchronized (sdf) {
			today = sdf.format(new Date());
		}
		// The first write after creation or close opens a file. A later write whose date differs
		// closes the old writer and opens the new day's file.
		if (lastDate == null) {
			lastDate = today;
			logWriter = createLogWriter(id, today, root);
		} else if (!lastDate.equals(today)) {
			lastDate = today;
			logWriter.close();
			logWriter = createLogWriter(id, today, root);
		}
	}

	private Writer createLogWriter(String targetId, String date, File root) throws IOException {
		String fileName = targetId + "-" + date + ".log";
		File logFile = new File(root, fileName);
		if (!logFile.exists()) {
			logFile.createNewFile();
		}
		// Append mode keeps earlier entries when the same day's file is opened again.
		return new OutputStreamWriter(new FileOutputStream(logFile, true), "utf-8");
	}

	@Override
	public synchronized void close() throws IOException {
		if (logWriter != null) {
			logWriter.close();
			logWriter = null;
		}
		lastDate = null;
	}

	private synchronized void save(String saveStr) throws IOException {
		updateStream();
		logWriter.write(saveStr);
		logWriter.flush();
	}

	@Override
	public void save(MessageLevel l, Object o, Throwable t) throws Throwable {
		save(l,o,t,new Date());
	}


	public void save(MessageLevel l, Object o, Throwable t, Date time) throws Throwable {
		IFormatter localf = formatter == null ? FiledListFormatter.instance : formatter;
		String result = "";
		if (l != MessageLevel.off) {
			if (o != null || t != null) {
				String head = localf.header(l, time);
				result += head;
				if (o != null) {
					result += localf.format(o);
					result += "\n";
				}

				if (t != null) {
					result += localf.format(t);
					result += "\n";
				}
			}
		}
		// An empty result means the level is off or both message and throwable are null, so
		// nothing is written.
		if(!result.equals("")){
			this.save(result);
		}
	}
}
