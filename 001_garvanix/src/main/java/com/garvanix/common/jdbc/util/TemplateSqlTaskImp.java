/*
 * Exposes template SQL tasks as a service. exec loads the task configuration for a config point
 * and runs its tasks in order on one shared connection. It reports each outcome in a map keyed by
 * task name, holding true or the Throwable that stopped the run. Only when no task failed does it
 * record the configuration name as true and, on a second connection, stream files into the CLOB
 * and BLOB columns the tasks listed. getMock obtains or registers an instance in a mock service
 * manager.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.impl.DataSourceServiceImp;
import com.garvanix.common.jdbc.SqlTaskService;
import com.garvanix.common.log.ILog;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

@EasyService( properties = @Property( name = "id", value = "TemplateSqlTaskImp" ) )
public class TemplateSqlTaskImp implements SqlTaskService
{

	@ESRef
	protected IEasyServiceConfAdmin configAdmin;

	@ESRef
	protected ILog log;

	/**
	 * Keys and marker values of the map that interpretLobUpdateStatement fills and excuteLobUpdate
	 * reads.
	 */
	private String LOB_DESC="lob_desc";
	private String CLOB_DESC="c";
	private String BLOB_DESC="b";
	private String CLOB_CHARSET="charset";
	private String LOB_SQL="sql";
	private String LOB_FILE="file";

	protected void activate( ComponentContext context ) {

		log.info("Template SQL task service is started."); 
		
	}

	/**
	 * Returns the instance registered under id TemplateSqlTaskImp. Failing that, it calls
	 * DataSourceServiceImp.getMock(), builds an instance, wires its configAdmin and log from the
	 * mock manager and registers it so later calls get the same object.
	 */
	public static TemplateSqlTaskImp getMock() {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		TemplateSqlTaskImp imp = (TemplateSqlTaskImp)esm.getService(SqlTaskService.class, "(id=TemplateSqlTaskImp)");
		if(imp==null) {
			DataSourceServiceImp.getMock();
			imp = new TemplateSqlTaskImp();
			imp.configAdmin = esm.getService(IEasyServiceConfAdmin.class, null);
			imp.log = esm.getService(ILog.class, null);
			esm.registerService(SqlTaskService.class.getName(), "(id=TemplateSqlTaskImp)", imp);
		}
		return imp;
	}

	@Override
	public Map<String, Object> exec( String configPoint ) {

		TemplateSqlTaskConfig sqlCfg = configAdmin.get(configPoint, TemplateSqlTaskConfig.class);
		String configRoot = configAdmin.getConfRoot().getPath() + "/";
		Connection con=null;
		Map<String,Object> rt = new HashMap<String, Object>();

		// A config point with no configuration yields an empty map without opening a connection.
		if ( sqlCfg == null ) {
			
			return rt;
			
		}

		List<TemplateSqlTask> sqlTaskList = sqlCfg.getSqlTasks();
		
		List<Sql> lobSqls = new ArrayList<>();

		// A data source failure leaves exec as a RuntimeException from getConnect; every task
		// shares this connection, and a failing task closes it itself.
		con = getConnect( sqlCfg, con );
		boolean success = true;
		for ( TemplateSqlTask sqlTask : sqlTaskList )
		{
			sqlTask.setConfigRoot( configRoot );

			try
			{
				List<Sql> s = sqlTask.excute( con, log );
				if ( s != null && !s.isEmpty() )
				{
					lobSqls.addAll( s );
				}
				// A cancelled task also records true.
				rt.put(sqlTask.getName(), true);
			}
			catch ( Throwable e )
			{
				// Any Throwable, not only SQL errors, stops the remaining tasks; tasks after the
				// failing one get no entry in the map.
				success = false;
				e.printStackTrace();
				rt.put(sqlTask.getName(), e);
				break;
			}
		}

		SqlTools.closeConnection( con );
		con = null;

		if ( !success )
		{
			return rt;
		}

		rt.put(sqlCfg.getName(), true);

		// LOB updates run on a new connection after every task has committed, so the rows they
		// target already exist.
		con = getConnect( sqlCfg, con );

		excuteLobUpdate( con, lobSqls );
		SqlTools.closeConnection( con );
		return rt;

	}

	private Connection getConnect( TemplateSqlTaskConfig sqlCfg, Connection con ) {

		try
		{
			con = sqlCfg.getDatasource().getConnection();
		}
		catch ( SQLException e )
		{
			throw new RuntimeException( e );
		}
		return con;
	}

	/**
	 * Each encoded update is decoded and its file opened under the configuration root, and the
	 * content is bound to the single parameter. Every update commits alone; a missing file or a
	 * failing update is logged and skipped without stopping the rest.
	 */
	private void excuteLobUpdate( Connection con, List<Sql> sqls ) {
		if ( con != null && sqls != null && ( (sqls == null || !sqls.isEmpty()) ) )
		{
			log.warn( "开始插入B(C)LOB字段" );

			try
			{
				con.setAutoCommit( false );
			}
			catch ( SQLException e )
			{
				log.error(e.getMessage());
			}

			Map<String,String> imply = new HashMap<>();

			for ( Sql s : sqls )
			{
				imply.clear();
				PreparedStatement pstmt = null;
				interpretLobUpdateStatement( s.stmt, imply );

				String sql = imply.get( LOB_SQL );
				String file = configAdmin.getConfRoot().getPath() + "/" + imply.get( LOB_FILE );
				InputStream fin = null;

				try
				{
					fin = new FileInputStream( file );
				}
				catch ( FileNotFoundException e )
				{
					log.error( file + " -- error: \n" + e.getMessage() );
					continue;
				}

				if ( BLOB_DESC.equals( imply.get( LOB_DESC ) ) )
				{
					try
					{
						System.out.println(sql);
						pstmt = con.prepareStatement( sql );
						// The length passed is fin.available(), which for a freshly opened
						// FileInputStream is normally the file size.
						pstmt.setBinaryStream( 1, fin, fin.available() );
						pstmt.executeUpdate();
						con.commit();
					}
					catch ( Exception e )
					{
						log.error( sql + " -- error: \n" + e.getMessage() );

						SqlTools.rollbackConnection( con );
						continue;
					}
					finally
					{
						SqlTools.closeStatement( pstmt );
					}
				}

				if ( CLOB_DESC.equals( imply.get( LOB_DESC ) ) )
				{
					String charset = imply.get( CLOB_CHARSET );
					// The charset named in the encoded update decodes the file; Charset.forName
					// throws for an unknown name, outside the try below.
					InputStreamReader reader = new InputStreamReader( fin, Charset.forName( charset ) );
					try
					{
						System.out.println(sql);
						pstmt = con.prepareStatement( sql );
						pstmt.setCharacterStream( 1, reader );
						pstmt.executeUpdate();
						con.commit();
						reader.close();
					}
					catch ( Exception e )
					{
						log.error( sql + " -- error: \n" + e.getMessage() );

						SqlTools.rollbackConnection( con );
						continue;
					}
					finally
					{
						SqlTools.closeStatement( pstmt );
					}

				}

				try
				{
					fin.close();
				}
				catch ( IOException e )
				{
					log.error( e.getMessage() );
				}
				SqlTools.closeStatement( pstmt );
			}
			log.warn( "B(C)LOB字段插入完毕。" );
		}
	}

	private Map<String,String> interpretLobUpdateStatement( String line, Map<String,String> imply ) {

		// Example: UPDATE T1 SET IMG = ? WHERE id=1,file=p.png splits into two parts, giving
		// lob_desc b, sql UPDATE T1 SET IMG = ? WHERE id=1 and file p.png. A third part
		// charset=UTF-8 makes it c with charset UTF-8. Each value is the text after the first
		// equals sign of its part.
		String[] lineSeg = line.split( "," );
		if ( lineSeg.length == 2 )
		{
			imply.put( LOB_DESC, BLOB_DESC );
		}
		if ( lineSeg.length == 3 )
		{
			imply.put( LOB_DESC, CLOB_DESC );
			imply.put( CLOB_CHARSET, lineSeg[2].split( "=" )[1] );
		}
		imply.put( LOB_SQL, lineSeg[0] );
		imply.put( LOB_FILE, lineSeg[1].split( "=" )[1] );

		return imply;
	}
}
