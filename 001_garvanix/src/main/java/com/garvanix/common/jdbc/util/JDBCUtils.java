/*
 * Keeps a static table, filled once in the static initializer, mapping each supported database
 * type key to its settings. These are a driver class, default port, ping query and URL template,
 * plus, for some types, a data source class, data source factory, encoding property name and blob
 * column type. getDBRelatedParam looks values up, getJDBCURL fills the URL template, and
 * getPingSql returns the liveness query.
 */
package com.garvanix.common.jdbc.util;

import java.util.HashMap;

public class JDBCUtils
{
	public static final String JDBC_PING_SQL="JDBC_PING_SQL";
	public static final String JDBC_URL_FORMAT="JDBC_URL_FORMAT";
	public static final String JDBC_DEFAULT_PORT="JDBC_DEFAULT_PORT";
	public static final String JDBC_ENCODE="JDBC_ENCODE";
	public static final String JDBC_DATASOURCE_FACTORY="JDBC_DATASOURCE_FACTORY";
	public static final String JDBC_DATASOURCE="JDBC_DATASOURCE";
	public static final String JDBC_DRIVER="JDBC_DRIVER";
	public static String DBTYPE_MYSQL="mysql";
	public static String DBTYPE_SQLSERVER="sqlserver";
	public static String DBTYPE_ORACLE="oracle";
	public static String DBTYPE_POSTGRESQL="postgresql";
	public static String DBTYPE_JTDSSQLSERVER="jtdssqlserver";
	public static String DBTYPE_H2="h2";
	public static String DBTYPE_H2MEM="h2mem";
	public static int MODE_NOPOOL=0,MODE_TIMEOUT=1,MODE_THREAD=2, MODE_DEBUG=4;
	
	//init
	protected static boolean inited=false;
	/**
	 * The outer key is a DBTYPE_ value; the inner key is a JDBC_ constant or "blob". Only oracle
	 * and mysql have data source entries.
	 */
	protected static HashMap<String, HashMap<String, String>> dbRelatedParamTable;
	static
	{
		dbRelatedParamTable=new HashMap<String, HashMap<String, String>>();

		HashMap<String, String> oracle=new HashMap<String, String>();
		HashMap<String, String> mysql=new HashMap<String, String>();
		HashMap<String, String> postgresql=new HashMap<String, String>();
		HashMap<String, String> sqlserver=new HashMap<String, String>();
		HashMap<String, String>	jtdssqlserver=new HashMap<String, String>();
		HashMap<String, String>	h2=new HashMap<String, String>();
		HashMap<String, String>	h2mem=new HashMap<String, String>();

		oracle.put(JDBC_DRIVER, "oracle.jdbc.OracleDriver");
		oracle.put(JDBC_DATASOURCE, "oracle.jdbc.pool.OracleDataSource");
		oracle.put(JDBC_DATASOURCE_FACTORY, "oracle.jdbc.pool.OracleDataSourceFactory");

		mysql.put(JDBC_DRIVER, "com.mysql.jdbc.Driver");
		mysql.put(JDBC_DATASOURCE, "com.mysql.jdbc.jdbc2.optional.MysqlDataSource");
		mysql.put(JDBC_DATASOURCE_FACTORY, "com.mysql.jdbc.jdbc2.optional.MysqlDataSourceFactory");
		mysql.put(JDBC_ENCODE, "characterEncoding");

		postgresql.put(JDBC_DRIVER, "org.postgresql.Driver");

		sqlserver.put(JDBC_DRIVER, "com.microsoft.jdbc.sqlserver.SQLServerDriver");
		jtdssqlserver.put(JDBC_DRIVER, "net.sourceforge.jtds.jdbc.Driver");
		h2.put(JDBC_DRIVER, "org.h2.Driver");
		h2mem.put(JDBC_DRIVER, "org.h2.Driver");
		
		// Column type used for binary data by each database. The h2 types have none, so a lookup
		// for them returns null.
		oracle.put("blob", "blob");
		mysql.put("blob", "longblob");
		postgresql.put("blob", "bytea");
		sqlserver.put("blob", "image");
		jtdssqlserver.put("blob", "image");

		oracle.put(JDBC_DEFAULT_PORT, "1521");
		mysql.put(JDBC_DEFAULT_PORT, "3306");
		postgresql.put(JDBC_DEFAULT_PORT, "5432");
		sqlserver.put(JDBC_DEFAULT_PORT, "1433");
		jtdssqlserver.put(JDBC_DEFAULT_PORT, "1433");
		h2.put(JDBC_DEFAULT_PORT, "9092");
		h2mem.put(JDBC_DEFAULT_PORT, "9092");

		oracle.put(JDBC_PING_SQL, "select 1 from user_tables where table_name='$sysm_#()kk'");
		mysql.put(JDBC_PING_SQL, "select 1");
		postgresql.put(JDBC_PING_SQL, "select 1");
		sqlserver.put(JDBC_PING_SQL, "select 1");
		jtdssqlserver.put(JDBC_PING_SQL, "select 1");
		h2.put(JDBC_PING_SQL, "select 1");
		h2mem.put(JDBC_PING_SQL, "select 1");
		
		// Templates hold ${host}, ${port} and ${dbname} placeholders filled by getJDBCURL. The
		// h2mem template has only ${dbname}, so host and port are ignored for it.
		oracle.put(JDBC_URL_FORMAT, "jdbc:oracle:thin:@${host}:${port}:${dbname}");
		mysql.put(JDBC_URL_FORMAT, "jdbc:mysql://${host}:${port}/${dbname}");
		postgresql.put(JDBC_URL_FORMAT, "jdbc:postgresql://${host}:${port}/${dbname}");
		sqlserver.put(JDBC_URL_FORMAT, "jdbc:microsoft:sqlserver://${host}:${port};DatabaseName=${dbname};SelectMethod=Cursor");
		jtdssqlserver.put(JDBC_URL_FORMAT, "jdbc:jtds:sqlserver://${host}:${port}/${dbname}");
		h2.put(JDBC_URL_FORMAT, "jdbc:h2:tcp://${host}:${port}/${dbname}");
		h2mem.put(JDBC_URL_FORMAT, "jdbc:h2:mem:${dbname}");
		
		dbRelatedParamTable.put(DBTYPE_MYSQL, mysql);
		dbRelatedParamTable.put(DBTYPE_ORACLE, oracle);
		dbRelatedParamTable.put(DBTYPE_POSTGRESQL, postgresql);
		dbRelatedParamTable.put(DBTYPE_SQLSERVER, sqlserver);
		dbRelatedParamTable.put(DBTYPE_JTDSSQLSERVER, jtdssqlserver);
		dbRelatedParamTable.put(DBTYPE_H2, h2);
		dbRelatedParamTable.put(DBTYPE_H2MEM, h2mem);
		
		inited=true;
	};

	public static String getDBRelatedParam(String type, String param)
	{
		// Returns null for an unknown type or for a parameter the type lacks.
		HashMap<String, String> dbpmap=dbRelatedParamTable.get(type);
		if(dbpmap!=null)
			return dbpmap.get(param);
		return null;
	}
	public static String getJDBCURL(String type,String host,int port,String db)
	{
		String urlformat=getDBRelatedParam(type, JDBC_URL_FORMAT);
		if(port<=0)port=Integer.parseInt(getDBRelatedParam(type, JDBC_DEFAULT_PORT));
		// For an unknown type the lookups return null, so the call throws rather than returning
		// null.
		return urlformat.replaceFirst("\\$\\{host}", host).replaceFirst("\\$\\{port}", port+"").replaceFirst("\\$\\{dbname}", db);
	}
	public static String getPingSql(String type)
	{
		// The type must be a key of the table. An unknown type makes the first get return null and
		// the second throw NullPointerException.
		return dbRelatedParamTable.get(type).get(JDBC_PING_SQL);
	}
}
