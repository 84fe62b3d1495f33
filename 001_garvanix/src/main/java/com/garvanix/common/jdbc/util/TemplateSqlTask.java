/*
 * Runs one configured SQL task against a JDBC connection. An optional cancel condition is probed
 * first. Then the script lines of each DDL file run in list order inside one transaction, and they
 * are committed together. Before each line runs, filtSql puts values from that DDL's properties in
 * place of template placeholders. It also turns each CLOB or BLOB placeholder into a NULL literal
 * plus a deferred update, which excute gathers and returns for a later pass. The DDLs receive
 * configRoot before their lines are read, so it must be set before excute or getSqls is called.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.log.ILog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * TEMPLATE SQL task standard. This kind of task will execute a bunch of SQLs
 * imported from files. The input files are described as standard SQL
 * statements. This define includes the task name, place of SQL script,
 * condition to end the task, etc.
 * </p>
 */
public class TemplateSqlTask
{

	// Task name, used mainly for distinguishing multiple tasks.
	private String name = "";

	// Condition to not excute this task.
	private String cancelCondition = "";

	// Is the task will auto commit, default false.
	private boolean autoCommit = false;

	/**
	 * DDL file descriptors, read in list order; each supplies its script lines and its template
	 * properties, and excute throws if any of them names no file.
	 */
	private List<TemplateDDL> ddls = null;

	// List of script lines of this task, which will be excuted one by one.
	private List<Sql> sqls = null;

	
	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getCancelCondition()
	{
		return cancelCondition;
	}

	public void setCancelCondition( String cancelCondition )
	{
		this.cancelCondition = cancelCondition;
	}

	@XMLIgnore
	public boolean isAutoCommit()
	{
		return autoCommit;
	}

	public void setAutoCommit( boolean autoCommit )
	{
		this.autoCommit = autoCommit;
	}

	@XMLMapping( collectionStyle = CollectionStyleType.FLAT, childTag = "ddl" )
	public List<TemplateDDL> getDdls()
	{
		return ddls;
	}

	public void setDdls( List<TemplateDDL> ddls )
	{
		this.ddls = ddls;
	}

	@XMLIgnore
	protected String getConfigRoot()
	{
		return configRoot;
	}

	public void setConfigRoot( String configRoot )
	{
		this.configRoot = configRoot;
	}

	/**
	 * Builds a fresh list on every call by handing configRoot to each DDL and joining their lines
	 * in list order; the result replaces the sqls field rather than adding to it.
	 */
	@XMLIgnore
	protected List<Sql> getSqls() throws Exception
	{

		sqls = new ArrayList<Sql>();
		for ( TemplateDDL ddl : ddls )
			sqls.addAll( ddl.setConfigRoot( configRoot ).getLines() );

		return sqls;
	}

	// Configuration root directory handed to the DDL files.
	private String configRoot = "";

	/**
	 * Checks the cancel condition, then excutes the script lines one by one.
	 * 
	 * @return the generated LOB update statements, or null if the task is cancelled.
	 * @throws Exception In any situation, any error occurs.
	 */
	public List<Sql> excute( Connection con, ILog log ) throws Exception
	{
		if (con == null) {
			throw new TemplateSQLTaskException(TemplateSQLTaskException.SQLTASK_CAN_NOT_GET_DATABASE_CONNECTION, "");
		}
		// Auto-commit is switched off here whatever the autoCommit field holds, so the probe can
		// be rolled back and all script lines commit or roll back together.
		con.setAutoCommit(false);
		Statement stmt = null;

		log.info("开始执行\"" + name + "\"SQL任务。");
		// When a cancel condition is present, this statement serves only the probe and is closed
		// in the finally below; each script line later gets its own statement.
		stmt = con.createStatement();
		if ( cancelCondition != null && !"".equals( cancelCondition ) )
		{
			log.warn( "测试\"" + name + "\"SQL任务放弃执行的条件：" + cancelCondition + "。" );

			try
			{
				// Trimming writes back to the field, so the prefix test ignores leading whitespace
				// and later calls see the trimmed text.
				cancelCondition = cancelCondition.trim();
				boolean cancel = false;
				if (cancelCondition.toLowerCase().startsWith( "select" ) )
				{
					// For a select, cancel takes the return of execute, which JDBC sets true when
					// the first result is a ResultSet; so a select that runs cancels the task
					// whatever rows it returns, and one that throws lets it run.
					cancel = stmt.execute( cancelCondition );
				}
				else if ( cancelCondition.toLowerCase().startsWith( "update" ) )
				{
					// An update cancels only when it touches at least one row: a condition
					// matching 3 rows gives rt = 3 and cancels, while 0 rows lets the task run.
					int rt = stmt.executeUpdate( cancelCondition );
					if ( rt >= 1 )
						cancel = true;
					else
						cancel = false;
				}
				else
				{
					log.warn( "不支持的测试条件!请使用select 或  update语句。SQL 任务将默认继续执行..." );
				}

				if ( cancel )
				{
					log.warn( "满足放弃执行的条件，放弃执行\"" + name + "\"SQL任务。" );
					// Null, not an empty list, tells the caller the task was cancelled.
					return null;
				}
				else
				{
					log.warn( "不满足放弃执行的条件" + cancelCondition + "，开始执行\"" + name + "\"SQL任务。" );
				}

			}
			catch ( SQLException e )
			{
				// A probe that throws is treated as an unmet condition, so the task still runs.
				log.warn( "不满足放弃执行条件" + cancelCondition + "，开始执行\"" + name + "\"SQL任务。" );
			}
			finally
			{
				// The rollback discards whatever an update-style condition changed, so only its
				// row count matters.
				SqlTools.rollbackConnection( con );
				SqlTools.closeStatement( stmt );
			}
		}
		else
		{
			log.warn( "\"" + name + "\"SQL任务没有执行条件。" );
		}

		// Collects the deferred LOB updates from every executed line across all DDL files.
		List<Sql> lobSqls = new ArrayList<>();

		boolean success = true;
		String errorSql = "";
		// Each DDL is read again here so its own properties apply to its own lines.
		for(TemplateDDL ddl:ddls) {

			if(	ddl.getFile()==null ||	"".equals(ddl.getFile()) ) {
				throw new TemplateSQLTaskException(TemplateSQLTaskException.DDL_SQL_FILE_HAVE_NOT_BEEN_CONFIGURED, name);
			}
			log.warn("开始执行"+ddl.getFile()+"中的SQL脚本。");
			List<Sql> sqls = ddl.setConfigRoot(configRoot).getLines();
			Properties propt = ddl.getTemplatePropots();

			for ( Sql s : sqls )
			{
				if ( s.comment != null )
				{
					System.out.println( s.comment );
				}

				// Lines with no statement carry only a comment and are skipped after printing it.
				if ( s.stmt == null )
				{
					continue;
				}

				// filtSql rewrites s.stmt in place, so the statement executed next has
				// placeholders substituted and LOB placeholders replaced by NULL.
				filtSql( lobSqls, s, propt);

				stmt = con.createStatement();
				try
				{
					System.out.println( s.stmt.toUpperCase() );
					stmt.execute( s.stmt );
				}
				catch ( SQLException e )
				{
					success = false;
					errorSql = s.stmt + "\n" + e.getMessage();
					// The first failing line stops this file, and the check after the loop stops
					// the remaining files too; errorSql keeps the statement text and driver
					// message for the exception.
					break;
				}
				finally
				{
					SqlTools.closeStatement( stmt );
				}
			}
			if(success==false) {
				break;
			}
		}
		if ( success == false )
		{
			// Rollback discards every line run so far across all DDL files, and the connection is
			// closed before throwing.
			SqlTools.rollbackConnection( con );
			SqlTools.closeConnection( con );
			throw new TemplateSQLTaskException(TemplateSQLTaskException.SQL_EXECUTE_EXCEPTION, errorSql);
		}
		else {
			// One commit covers the whole task.
			con.commit();
		}

		log.info("\"" + name + "\"SQL任务执行完毕");

		return lobSqls;

	}

	/**
	 * Do some pre-execution actions with the sql statement.
	 * Mainly resolve the template pattern inside the statement.
	 * @param lobSqls the container to place a lob update statement which is generated.
	 * @param sql the sql statement
	 * @param propt template propots.
	 */
	public static void filtSql( List<Sql> lobSqls, Sql sql , Properties propt) {

		// Each general placeholder found is looked up by its text with CHAR_NEED_TRIM characters
		// removed. A found value replaces every occurrence, while a missing key leaves the
		// placeholder as it is. The matcher reads the original string, so substitutions do not
		// disturb the scan.
		Pattern p = Pattern.compile(TemplateDDL.GENERAL_TEMPLATE_PATTERN );
		Matcher m = p.matcher( sql.stmt );

		String tplt = null;
		String tpltKey = null;
		while ( m.find() )
		{
			tplt = m.group();
			if ( propt == null || propt.isEmpty() )
			{
				// Properties are required only once a placeholder is found; a statement without
				// placeholders passes with null or empty properties.
				throw new TemplateSQLTaskException(TemplateSQLTaskException.DDL_PROPT_FILE_HAVE_NOT_BEEN_CONFIGURED, tplt);
			}

			tpltKey = tplt.replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			String tpltVal = (String) propt.get( tpltKey );
			if ( tpltVal != null )
			{
				sql.stmt = sql.stmt.replace( tplt, tpltVal );
			}
		}

		String input = sql.stmt;

		// This part works on the substituted text and handles all CLOB placeholders before any
		// BLOB one.
		Pattern clobPatn = Pattern.compile( TemplateDDL.CLOB_TEMPLATE_PATTERN );
		Pattern blobPatn = Pattern.compile( TemplateDDL.BLOB_TEMPLATE_PATTERN );
		Matcher cm = clobPatn.matcher( input );
		StringBuffer lobSelectForUpdateBuffer = new StringBuffer();
		StringBuffer lobUpdateSqlBuildBuffer = new StringBuffer();
		while (cm.find())
		{
			// The two buffers are reused across matches, so they are emptied first.
			lobSelectForUpdateBuffer.delete( 0, lobSelectForUpdateBuffer.length() );
			lobUpdateSqlBuildBuffer.delete( 0, lobUpdateSqlBuildBuffer.length() );

			String clobTplt = cm.group();
			String replaceTarget = Pattern.quote( clobTplt );
			// Pattern.quote makes the placeholder match literally; the executed statement writes
			// NULL here and the deferred update fills the column later.
			input = input.replaceAll( replaceTarget, "NULL" );

			String table = null;
			String column = null;
			String condition = null;
			String file = null;
			String charset = null;

			Matcher tableMacher = Pattern.compile( TemplateDDL.TABLE_PATTERN ).matcher( clobTplt );
			Matcher columnMacher = Pattern.compile( TemplateDDL.COLUMN_PATTERN ).matcher( clobTplt );
			Matcher conditionMacher = Pattern.compile( TemplateDDL.CONDITION_PATTERN ).matcher( clobTplt );
			Matcher fileMatcher = Pattern.compile( TemplateDDL.CLOB_FILE_PATH ).matcher( clobTplt );
			Matcher charsetMatcher = Pattern.compile( TemplateDDL.CHARSET_PATTERN ).matcher( clobTplt );

			if ( tableMacher.find() )
			{
				table = tableMacher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( columnMacher.find() )
			{
				column = columnMacher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( conditionMacher.find() )
			{
				condition = conditionMacher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( fileMatcher.find() )
			{
				file = fileMatcher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( charsetMatcher.find() )
			{
				charset = charsetMatcher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}

			// For table t1, column doc, condition id=1, file a.txt and charset UTF-8 this yields
			// UPDATE T1 SET DOC = ? WHERE id=1,file=a.txt,charset=UTF-8; the condition keeps its
			// case, and the reader splits this on commas into three parts, which marks a CLOB.
			lobUpdateSqlBuildBuffer.append( "UPDATE " ).append( table.toUpperCase() ).append( " SET " )
					.append( column.toUpperCase() ).append( " = ? " ).append( "WHERE " ).append( condition )
					.append( ",file=" ).append( file ).append( ",charset=" ).append( charset );
			// The matching SELECT ... FOR UPDATE reads the same column and rows and is stored
			// together with the encoded update.
			lobSelectForUpdateBuffer.append( "SELECT " ).append( column.toUpperCase() ).append( " FROM " )
					.append( table.toUpperCase() ).append( " WHERE " ).append( condition )
					.append( " FOR UPDATE" );

			lobSqls.add( new Sql( lobUpdateSqlBuildBuffer.toString(), lobSelectForUpdateBuffer.toString() ) );
			System.err.println( "--Generate CLOB UPDATE statement: " + lobUpdateSqlBuildBuffer.toString() );

			// The statement is updated after each match, so it holds the text with every
			// placeholder handled so far.
			sql.stmt = input;
		}

		// The BLOB matcher scans the text after CLOB placeholders became NULL.
		Matcher bm = blobPatn.matcher( input );

		while ( bm.find() )
		{
			lobSelectForUpdateBuffer.delete( 0, lobSelectForUpdateBuffer.length() );
			lobUpdateSqlBuildBuffer.delete( 0, lobUpdateSqlBuildBuffer.length() );

			String blobTplt = bm.group();

			String replaceTarget = Pattern.quote( blobTplt );
			input = input.replaceAll( replaceTarget, "NULL" );

			String table = null;
			String column = null;
			String condition = null;
			String file = null;

			Matcher tableMacher = Pattern.compile( TemplateDDL.TABLE_PATTERN ).matcher( blobTplt );
			Matcher columnMacher = Pattern.compile( TemplateDDL.COLUMN_PATTERN ).matcher( blobTplt );
			Matcher conditionMacher = Pattern.compile( TemplateDDL.CONDITION_PATTERN ).matcher( blobTplt );
			Matcher fileMatcher = Pattern.compile( TemplateDDL.BLOB_FILE_PATH ).matcher( blobTplt );

			if ( tableMacher.find() )
			{
				table = tableMacher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( columnMacher.find() )
			{
				column = columnMacher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( conditionMacher.find() )
			{
				condition = conditionMacher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}
			if ( fileMatcher.find() )
			{
				file = fileMatcher.group().replaceAll( TemplateDDL.CHAR_NEED_TRIM, "" );
			}

			// BLOB updates carry no charset, so splitting on commas gives two parts, which tells
			// them from CLOB updates; for example UPDATE T1 SET IMG = ? WHERE id=1,file=p.png.
			lobUpdateSqlBuildBuffer.append( "UPDATE " ).append( table.toUpperCase() ).append( " SET " )
					.append( column.toUpperCase() ).append( " = ? " ).append( "WHERE " ).append( condition )
					.append( ",file=" ).append( file );
			lobSelectForUpdateBuffer.append( "SELECT " ).append( column.toUpperCase() ).append( " FROM " )
					.append( table.toUpperCase() ).append( " WHERE " ).append( condition )
					.append( " FOR UPDATE" );

			lobSqls.add( new Sql( lobUpdateSqlBuildBuffer.toString(), lobSelectForUpdateBuffer.toString() ) );
			System.err.println( "--Generate BLOB UPDATE statement: " + lobUpdateSqlBuildBuffer.toString() );

			sql.stmt = input;

		}

	}

}
