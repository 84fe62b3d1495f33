/*
 * Runs one named group of SQL statements on a JDBC connection as a single unit, guarded by two
 * optional probe queries. exec skips the group if the except probe succeeds or the onlyif probe
 * fails. It then gathers statements from the srclist files, the inline text and the sql children,
 * in that order, and runs them on one Statement. Without auto-commit, success commits and any
 * failure rolls back and rethrows. fixSrcList must run first when srclist holds relative paths.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.annotations.xml.XMLText;
import com.garvanix.common.i18n.I18nService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class DBTransaction
{
	/**
	 * False by default, so probe effects are rolled back and all statements commit or roll back
	 * together.
	 */
	protected boolean autoCommit=false;
	protected ArrayList<Sql> sql=new ArrayList<Sql>();
	protected String onlyif;
	protected String except;
	protected String text;
	protected String name;
	/**
	 * Any value other than "newline" (case-insensitive) makes a statement end at a line ending in
	 * a semicolon.
	 */
	protected String stmtEndTag=";";
	protected String srclist;
	private boolean srcFixed;
	protected I18nService i18nService;
	private Log log;

	public boolean exec(Connection c) throws SQLException, FileNotFoundException
	{
		Statement stmt=null;
		c.setAutoCommit(autoCommit);
		// i18nService must be set before exec; log may be null.
		logMsg(i18nService.getFormattedString("SqlTask.exec_start", name));
		boolean fail=true;

		if(!(except==null||except.trim().length()==0))
		{
			try
			{
				stmt=c.createStatement();
				logMsg(i18nService.getFormattedString("SqlTask.exec_except_test", except));
				// Success means the skip condition holds, so the group is not run and false is
				// returned. An exception means it does not hold, and execution goes on.
				stmt.execute(except);
				logMsg(i18nService.getFormattedString("SqlTask.exec_test_notstatisfy", name));
				return false;
			} catch (Throwable e)
			{
				//should be exception
			} finally
			{
				SqlTools.closeStatement(stmt);
			}
		}
		// Discards anything the probe did, so it never commits along with the group.
		if(!autoCommit)
			c.rollback();

		if(!(onlyif==null||onlyif.trim().length()==0))
		{
			try
			{
				stmt=c.createStatement();
				logMsg(i18nService.getFormattedString("SqlTask.exec_onlyif_test", onlyif));
				stmt.execute(onlyif);
			} catch (Throwable e)
			{
				logMsg(i18nService.getFormattedString("SqlTask.exec_test_notstatisfy", name));
				return false;
			} finally
			{
				SqlTools.closeStatement(stmt);
			}
		}
		if(!autoCommit)
			c.rollback();
		ArrayList<Sql> sqls=new ArrayList<Sql>();
		if(srclist!=null)
		{
			// Each ';'-separated path is read as UTF-8. A missing file throws
			// FileNotFoundException before any statement runs.
			String[] srcs=srclist.split("\\;");
			for(String src : srcs)
				parseSqlInText(sqls, new InputStreamReader(new FileInputStream(src), Charset.forName("UTF-8")));

		}
		parseSqlInText(sqls, new StringReader(getText()==null?"":getText()));
		sqls.addAll(sql);
		try
		{
			stmt=c.createStatement();
			for(Sql s : sqls)
			{
				if(s.comment!=null)
					logMsg(s.comment);
				if(s.stmt!=null)
				{
					logMsg(s.stmt);
					stmt.execute(s.stmt);
				}
			}
			fail=false;
		} catch (Throwable e)
		{
			fail=true;
			throw e;
		} finally
		{
			SqlTools.closeStatement(stmt);

			// Rethrown errors still reach here, so the connection is rolled back on failure and
			// committed only when every statement ran.
			if(fail)
			{
				if(!autoCommit)
					SqlTools.rollbackConnection(c);
			} else if(!autoCommit)
				c.commit();
			logMsg(i18nService.getFormattedString("SqlTask.exec_finish", name));
		}
		return true;
	}

	private void parseSqlInText(ArrayList<Sql> sqls, Reader r) throws SQLException
	{
		BufferedReader reader=new BufferedReader(r);
		String curRow;
		String sql="";
		boolean eat=false;
		boolean rtIsEnd=false;
		String cmm="";
		try
		{
			while((curRow=reader.readLine())!=null)
			{
				curRow=curRow.trim();

				//comment deal
				if(eat)
				{
					// Lines of a block comment are joined with no separator until one ends with
					// "!>".
					cmm+=curRow;
					if(curRow.endsWith("!>"))
					{
						eat=false;
						sqls.add(new Sql(null, cmm));
						cmm="";
					}
					continue;
				}

				if(curRow.startsWith("#")||curRow.startsWith("--"))
				{
					cmm=curRow;
					sqls.add(new Sql(null, cmm));
					cmm="";
					continue;
				}
				if(curRow.startsWith("<!"))
				{
					cmm=curRow;
					if(!curRow.endsWith("!>"))
					{
						eat=true;
						continue;
					}
					sqls.add(new Sql(null, cmm));
					cmm="";
					continue;
				}

				//stmt deal
				if(curRow.length()>0)
				{
					// A trailing backslash joins the next line and forces that line to end the
					// statement even without a semicolon. For example, "a \" then "b" gives "a
					// b".
					if(curRow.endsWith("\\"))
					{
						rtIsEnd=true;
						sql+=" "+curRow.substring(0, curRow.length()-1);
						continue;
					}
					if(stmtEndTag.equalsIgnoreCase("newline")||curRow.endsWith(";")||rtIsEnd)
					{
						rtIsEnd=false;
						// Every ';' in the closing line becomes a space, so "insert into t" then
						// "values (1);" yields "insert into t values (1)".
						sql=(sql+" "+curRow.replace(';', ' ')).trim();
						if(sql.length()>0)
						{
							Sql cur=new Sql();
							cur.stmt=sql;
							sqls.add(cur);
							sql="";
						}
					} else
					{
						rtIsEnd=false;
						sql+=" "+curRow;
					}
				}
			}
			// Text left without a terminator at the end is still added as a final statement.
			if(sql.trim().length()>0)
				sqls.add(new Sql(sql.trim(), null));
			reader.close();
		} catch (IOException e)
		{
			throw new SQLException(e.getMessage(), e);
		}

	}

	public void logMsg(String s)
	{
		if(log!=null)
			log.info(s);
	}

	public Log getLog()
	{
		return log;
	}

	public void setLog(Log log)
	{
		this.log=log;
	}

	public boolean isAutoCommit()
	{
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit=autoCommit;
	}

	@XMLMapping(childTag="sql")
	public ArrayList<Sql> getSql()
	{
		return sql;
	}

	public void setSql(ArrayList<Sql> sql)
	{
		this.sql=sql;
	}

	public String getOnlyif()
	{
		return onlyif;
	}

	public void setOnlyif(String onlyif)
	{
		this.onlyif=onlyif;
	}

	public String getExcept()
	{
		return except;
	}

	public void setExcept(String except)
	{
		this.except=except;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name=name;
	}

	public String getSrclist()
	{
		return srclist;
	}

	public void setSrclist(String srclist)
	{
		this.srclist=srclist;
	}

	@XMLText
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text=text;
	}

	public void fixSrcList(File parent)
	{
		// Runs only once, so repeated calls do not prefix the parent path twice.
		if(srclist==null||srclist.length()==0||srcFixed)
			return;
		srcFixed=true;
		String[] srcs=srclist.split("\\;");
		StringBuilder ns=new StringBuilder();
		int count=0;
		for(String src : srcs)
		{
			if(count>0)
			{
				ns.append(';');
			}
			// Each entry becomes an absolute path under parent. For example, parent /conf and
			// "a.sql;b.sql" give "/conf/a.sql;/conf/b.sql".
			ns.append(new File(parent, src).getAbsolutePath());
			count++;
		}
		srclist=ns.toString();
	}

	public String getStmtEndTag()
	{
		return stmtEndTag;
	}

	public void setStmtEndTag(String stmtEndTag)
	{
		this.stmtEndTag=stmtEndTag;
	}

	public I18nService getI18nService()
	{
		return i18nService;
	}

	public void setI18nService(I18nService i18nService)
	{
		this.i18nService=i18nService;
	}
}
