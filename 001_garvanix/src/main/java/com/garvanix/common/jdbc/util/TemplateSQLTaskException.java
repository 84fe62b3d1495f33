/*
 * Runtime exception for the template SQL task whose message is built from a numeric type code and
 * a target string, such as a path, charset or SQL text, rather than passed to the superclass.
 */
package com.garvanix.common.jdbc.util;

public class TemplateSQLTaskException extends RuntimeException  {
	
	private static final long serialVersionUID = -6981609314324483896L;

	/** The error types of TemplateSQLTaskException */
	public static final int DDL_SQL_FILE_HAVE_NOT_BEEN_CONFIGURED = 1;

	/**
	 * The codes are 1 and then powers of two from 4 to 128, each distinct, so the switch in
	 * getMessage tells them apart.
	 */
	public static final int DDL_SQL_FILE_DOES_NOT_EXIST = 1 << 2;

	public static final int DDL_PROPT_FILE_DOES_NOT_EXIST = 1 << 3;

	public static final int SQLTASK_CAN_NOT_GET_DATABASE_CONNECTION = 1 << 4;

	public static final int SQL_EXECUTE_EXCEPTION = 1 << 5;
	
	public static final int DDL_FILE_CHARSET_UNSUPPORT = 1 << 6;
	
	public static final int DDL_PROPT_FILE_HAVE_NOT_BEEN_CONFIGURED = 1 << 7;

	private int type;

	private String target;

	public TemplateSQLTaskException(int type, String target) {
		this.type = type;
		this.target = target;
	}

	/**
	 * The text is rebuilt on each call; SQLTASK_CAN_NOT_GET_DATABASE_CONNECTION ignores target,
	 * and an unknown type gives an empty string.
	 */
	public String getMessage() {
		switch (type) {
		case DDL_SQL_FILE_HAVE_NOT_BEEN_CONFIGURED:
			return "数据库初始化任务" + target + "没有配置数据库脚本文件路径。";
		case DDL_SQL_FILE_DOES_NOT_EXIST:
			return "数据库初始化任务脚本\"" + target + "\"文件不存在。";
		case DDL_PROPT_FILE_DOES_NOT_EXIST:
			return "数据库初始化任务脚本的模板\"" + target + "\"文件不存在";
		case DDL_FILE_CHARSET_UNSUPPORT:
			return "不支持的编码类型" + target;
		case SQLTASK_CAN_NOT_GET_DATABASE_CONNECTION:
			return "数据库初始化任务没有得到数据库连接池";
		case SQL_EXECUTE_EXCEPTION:
			return "SQL执行不成功 " + target;
		case DDL_PROPT_FILE_HAVE_NOT_BEEN_CONFIGURED:
			return "数据库初始化任务没有配置模板文件，变量\"" + target + "\"无法解析";
		default:
			return "";
		}
	}
}
