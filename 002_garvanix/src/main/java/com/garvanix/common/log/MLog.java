/*
 * Logger that prints lines with a timestamp, level and calling class and method to the console and
 * to a file opened per instance. The threshold comes from the GARVANIX_MLOG system property and
 * defaults to INFO. Every level method goes through message, which drops levels below the
 * threshold. getLog hands out one shared instance, but the public constructor can make more, each
 * opening its own file.
 */
package com.garvanix.common.log;

import com.garvanix.common.annotations.es.EasyService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@EasyService
public class MLog implements IMLog {

	/**
	 * Declaration order sets severity: compareTo ranks TRACE lowest and FATAL highest.
	 */
	enum MsgType {
		TRACE, DEBUG, INFO, WARN, ERROR, FATAL
	}

	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	MsgType level = MsgType.INFO;

	static MLog single;

	public static synchronized MLog getLog() {
		if (single == null) {
			single = new MLog();
		}
		return single;
	}

	PrintStream fout;

	public MLog() {
		String levelName = System.getProperty("GARVANIX_MLOG");

		if (levelName != null) {
			try {
				// valueOf needs the exact upper-case name, such as DEBUG. An unknown name prints
				// the exception and leaves the level at INFO.
				level = MsgType.valueOf(levelName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File logDir = new File(System.getProperty("user.home") + "/calis/log");
		logDir.mkdirs();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		try {
			// The file is named after the construction time, with underscores in place of colons,
			// plus ".txt". If it cannot be opened, fout stays null and output goes to the console
			// only.
			fout = new PrintStream(new FileOutputStream(new File(logDir,
					sf.format(new Date())).toString() + ".txt"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void debug(Object message) {
		message(message, MsgType.DEBUG);
	}

	public void debug(Object message, Throwable t) {
		t.printStackTrace(message(message, MsgType.DEBUG));
	}

	public void error(Object message) {
		message(message, MsgType.ERROR);
	}

	public void error(Object message, Throwable t) {
		t.printStackTrace(message(message, MsgType.ERROR));
	}

	public void fatal(Object message) {
		message(message, MsgType.FATAL);
	}

	public void fatal(Object message, Throwable t) {
		t.printStackTrace(message(message, MsgType.FATAL));
	}

	/**
	 * Writes the message and returns the stream it was printed to
	 * 
	 * @param message
	 * @param type
	 * @return
	 */
	public PrintStream message(Object message, MsgType type) {

		// Below the threshold nothing is written. System.out is still returned, so the
		// two-argument callers print their stack trace there anyway.
		if (type.compareTo(level) < 0)
			return System.out;
		StringBuffer line = new StringBuffer();
		boolean findMethod = false;
		StackTraceElement methodTrace = null;
		// Skips the frames of MLog itself; the first frame after them is the caller named in the
		// line.
		for (StackTraceElement se : Thread.currentThread().getStackTrace()) {
			if (se.getClassName().equals(MLog.class.getName())) {
				findMethod = true;
			} else if (findMethod) {
				methodTrace = se;
				break;
			}
		}

		line.append(sf.format(new Date()))

		.append("[").append(type).append("]:").append("[")
				.append(methodTrace.getClassName()).append(".").append(methodTrace.getMethodName())
				.append("]:").append(message);
		PrintStream out = System.out;
		// DEBUG and INFO go to standard output; TRACE, WARN, ERROR and FATAL go to standard error.
		if (type != MsgType.DEBUG && type != MsgType.INFO) {
			out = System.err;
		}
		out.println(line);
		if (fout != null) {
			fout.println(line);
		}
		return out;

	}

	public void info(Object message) {
		message(message, MsgType.INFO);
	}

	public void info(Object message, Throwable t) {
		// The stack trace goes straight to System.out. As with the other two-argument methods, it
		// never reaches the log file.
		message(message, MsgType.INFO);
		t.printStackTrace(System.out);
	}

	public boolean isDebugEnabled() {
		// True when the threshold is TRACE or DEBUG.
		if (level.compareTo(MsgType.DEBUG) <= 0)
			return true;
		return false;
	}

	public boolean isErrorEnabled() {
		if (level.compareTo(MsgType.ERROR) <= 0)
			return true;
		return false;
	}

	public boolean isFatalEnabled() {
		if (level.compareTo(MsgType.FATAL) <= 0)
			return true;
		return false;
	}

	public boolean isInfoEnabled() {
		if (level.compareTo(MsgType.INFO) <= 0)
			return true;
		return false;
	}

	public boolean isTraceEnabled() {
		if (level.compareTo(MsgType.TRACE) <= 0)
			return true;
		return false;
	}

	public boolean isWarnEnabled() {
		if (level.compareTo(MsgType.WARN) <= 0)
			return true;
		return false;
	}

	public void trace(Object message) {
		message(message, MsgType.TRACE);
	}

	public void trace(Object message, Throwable t) {
		t.printStackTrace(message(message, MsgType.TRACE));
	}

	public void warn(Object message) {
		message(message, MsgType.WARN);
	}

	public void warn(Object message, Throwable t) {
		t.printStackTrace(message(message, MsgType.WARN));
	}
}
