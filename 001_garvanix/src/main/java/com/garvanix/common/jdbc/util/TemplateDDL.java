/*
 * Reads a DDL script, and optionally a template properties file, from paths built by prefixing
 * configRoot, and splits the script into Sql entries. getLines opens the script through
 * loadDDLFile and parses it with getLine. getLine emits comment lines and <! ... !> blocks as
 * entries with only the second argument set, and SQL statements as entries with only the first. It
 * joins lines according to lineBreaker and trailing backslashes. getTemplatePropots loads the
 * properties with the same charset. The static patterns describe #{...} placeholders in three
 * shapes and the pieces inside them.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.xml.XMLIgnore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TemplateDDL {

	// 数据库初始化SQL模板内容
	public static String GENERAL_TEMPLATE_PATTERN = "#\\{[\\w\\-]+\\}";
	public static String CLOB_TEMPLATE_PATTERN = "#\\{CLOB\\|[\\w\\-]+" + "\\|[\\w\\-]+@[=\\w\\-\\s'\\$\\.]+@[\\w/\\-\\.\\\\]+:{1}" + "[\\w\\-]+\\}";
	public static String BLOB_TEMPLATE_PATTERN = "#\\{BLOB\\|[\\w\\-]+" + "\\|[\\w\\-]+@[=\\w\\-\\s'\\$\\.]+@[\\w/\\-\\.\\\\]+\\}";

	public static String TABLE_PATTERN = "\\|[\\w\\-]+\\|";
	public static String COLUMN_PATTERN = "\\|[\\w\\-]+@";
	public static String CONDITION_PATTERN = "@[=\\w\\-\\s'\\$\\.]+@";
	public static String CHARSET_PATTERN = ":{1}" + "[\\w\\-]+\\}";
	public static String CLOB_FILE_PATH = "@[\\w/\\-\\.\\\\]+:";
	public static String BLOB_FILE_PATH = "@[\\w/\\-\\.\\\\]+\\}";

	/**
	 * The delimiter characters @ # : | { } to strip from the piece matches above.
	 */
	public static String CHAR_NEED_TRIM = "[@#:\\|\\{\\}]";

	// 任务配置文件根目录地址
	private String configRoot = "";

	// SQL文件的地址
	private String file = "";

	// Template Properties 地址
	private String template = "";

	// 读取或写入文件缺省的编码格式
	private String charset = "UTF-8";

	/**
	 * Compared case-insensitively in getLine; any other value makes a statement end at a line
	 * ending in ';' or at the line after a backslash continuation.
	 */
	private String lineBreaker = "newline";// 语句换行符类型
											// 默认:newline,但后跟'\'时为空格
											// others:分号结尾的完整语句的情况下,为新行

	private Properties tplt = null;

	/**
	 * Replaced by a fresh list on every getLines call.
	 */
	private List<Sql> lines = null;

	public TemplateDDL() {
	}

	public TemplateDDL(String file, String template, String charset) {
		this.file = file;
		this.template = template;
		this.charset = charset;
	}

	/**
	 * Returns this so calls can be chained; configRoot is prepended to the file and template paths
	 * with no separator, e.g. conf/ + init.sql gives conf/init.sql.
	 */
	public TemplateDDL setConfigRoot(String configRoot) {
		this.configRoot = configRoot;
		return this;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getLineBreaker() {
		return lineBreaker;
	}

	public void setLineBreaker(String lineBreaker) {
		this.lineBreaker = lineBreaker;
	}

	/**
	 * 取得模板的Properites
	 * 
	 * @return
	 */
	@XMLIgnore
	public Properties getTemplatePropots() {
		// 如果模板属性不为空，直接返回
		if (tplt != null) {
			return tplt;
		}

		// 装载模板属性值
		if (template != null && !"".equals(template)) {
			String path = null;

			if (configRoot != null && !"".equals(configRoot)) {
				path = configRoot.trim() + template.trim();
			} else {
				path = template.trim();
			}

			return loadProperties(path);
		}

		return null;
	}

	/**
	 * 获取SQL配置的信息
	 * 
	 * @return
	 */
	@XMLIgnore
	public List<Sql> getLines() {
		lines = new ArrayList<Sql>();

		// 装载SQL文件内容
		if (file != null && (file == null || !"".equals(file.trim()))) {
			String filePath = null;

			// 取得SQL文件读取位置
			if (configRoot != null && !"".equals(configRoot.trim())) {
				filePath = configRoot.trim() + file.trim();
			} else {
				filePath = file.trim();
			}

			// loadDDLFile returns null for a missing file, and getLine returns at once on null, so
			// the check below turns that case into DDL_SQL_FILE_DOES_NOT_EXIST with the full path.
			InputStreamReader reader = (InputStreamReader) loadDDLFile(filePath, charset);

			getLine(lines, reader);

			try {
				if (reader == null) {
					throw new TemplateSQLTaskException(
							TemplateSQLTaskException.DDL_SQL_FILE_DOES_NOT_EXIST, filePath);
				} else {
					reader.close();
				}
			} catch (IOException e) {
				// A failure while closing is only printed; the parsed lines are still returned.
				System.err.println(e.getMessage());
			}

			return lines;
		}

		// A null or blank file name gives null rather than an empty list.
		return null;
	}

	/**
	 * 根据属性文件路径装载属性
	 * 
	 * @param proptsPath
	 * @return
	 */
	@XMLIgnore
	private Properties loadProperties(String proptsPath) {
		// "".endsWith(x) is true only when x is empty, so this accepts every non-empty path.
		if (proptsPath != null && !"".endsWith(proptsPath)) {
			Properties propts = new Properties();
			FileInputStream is = null;
			InputStreamReader reader = null;

			try {
				is = new FileInputStream(proptsPath);
				reader = new InputStreamReader(is, charset);
			} catch (FileNotFoundException e) {
				// A missing file and an unsupported charset become TemplateSQLTaskException; the
				// first names the path and the second names the charset.
				throw new TemplateSQLTaskException(
						TemplateSQLTaskException.DDL_PROPT_FILE_DOES_NOT_EXIST, proptsPath);
			} catch (UnsupportedEncodingException e) {
				throw new TemplateSQLTaskException(
						TemplateSQLTaskException.DDL_FILE_CHARSET_UNSUPPORT, charset);
			}

			try {
				propts.load(reader);
				is.close();
			} catch (IOException e) {
				// A read error is printed and gives null, the same result as an empty path.
				System.err.println(proptsPath + e.getMessage());
				return null;
			}

			return propts;
		}

		return null;
	}

	/**
	 * 根据DDL文件路径装载DDL文件
	 * 
	 * @param filePath
	 * @param charset
	 * @return
	 */
	@XMLIgnore
	private Reader loadDDLFile(String filePath, String charset) {
		if (filePath != null && !"".equals(filePath)) {
			FileInputStream is = null;
			InputStreamReader reader = null;

			try {
				is = new FileInputStream(filePath);
				reader = new InputStreamReader(is, charset);

				return reader;
			} catch (FileNotFoundException e) {
				// A missing file yields null instead of an exception, and getLines reports it; on
				// success the stream stays open behind the returned reader.
				return null;
			} catch (UnsupportedEncodingException e) {
				throw new TemplateSQLTaskException(
						TemplateSQLTaskException.DDL_FILE_CHARSET_UNSUPPORT, filePath + "\n"
								+ "charset: " + charset);
			}
		}

		return null;
	}

	/***
	 * 得到执行的SQL语句行
	 * 
	 * @param lines
	 * @param reader
	 */
	@XMLIgnore
	private void getLine(List<Sql> lines, Reader reader) {
		if (reader == null) {
			return;
		}

		BufferedReader bufReader = new BufferedReader(reader);

		// sql collects a SQL statement across lines, and statement collects a comment or <! block;
		// isCommEnd stays true inside an unclosed <! block, and rtIsEnd marks that the previous
		// line ended with a backslash.
		String sql = "";
		String statement = "";
		boolean isCommEnd = false;
		boolean rtIsEnd = false;

		try {
			String line;

			while ((line = bufReader.readLine()) != null) {
				line = line.trim();

				// 判断是单纯的脚本注释
				if (line.startsWith("#") || line.startsWith("--")) {
					// Comment lines are checked first and emitted at once, even in the middle of a
					// multi-line statement or block, so they land before the text around them.
					statement = line;
					lines.add(new Sql(null, statement));
					statement = "";
				}				
				else if (isCommEnd) // 找语句的结束
				{
					// Block lines are trimmed and joined with no separator, e.g. <!a followed by
					// b!> becomes <!ab!>.
					statement = statement + line;

					if (line.endsWith("!>")) {
						isCommEnd = false;
						lines.add(new Sql(null, statement));
						statement = "";
					}
				} 
				// 以<!开始、以!>结束的语句块
				else if (line.startsWith("<!")) {
					statement = line;

					if (line.endsWith("!>")) {
						lines.add(new Sql(null, statement));
						statement = "";
					} else {
						isCommEnd = true;
					}
				}
				// 判断是SQL语句
				else {
					if (line.length() > 0) {
						// The trailing backslash is dropped, and rtIsEnd makes the next line end
						// the statement even without ';' when not in newline mode.
						if (line.endsWith("\\")) {
							rtIsEnd = true;
							sql = sql + " " + line.substring(0, line.length() - 1);
						} else if (lineBreaker.equalsIgnoreCase("newline") || line.endsWith(";")|| rtIsEnd) {
							rtIsEnd = false;
							// Every ';' in the line becomes a space, not only the last one; e.g.
							// when not in newline mode, CREATE TABLE t ( followed by id INT);
							// gives CREATE TABLE t ( id INT).
							sql = (sql + " " + line.replace(';', ' ')).trim();
							if (sql.length() > 0) {
								lines.add(new Sql(sql, null));
								sql = "";
							}
						} else {
							// When not in newline mode, lines accumulate until one ends with ';';
							// blank lines are skipped and do not end a statement.
							rtIsEnd = false;
							sql = sql + " " + line;
						}
					}
				}
			}
			// Text left without a closing ';' at end of file still becomes a statement; an
			// unclosed <! block is not emitted.
			if (sql.trim().length() > 0) {
				lines.add(new Sql(sql.trim(), null));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
