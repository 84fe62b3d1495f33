/*
 * Reflection helpers and JDBC helpers for large-object columns. callByName, callStaticByName and
 * newInstanceByName find a public method or constructor from the argument values. They use getType
 * so that boxed wrappers match primitive parameter types. The setBlob and setClob methods use
 * these helpers to build Oracle temporary LOBs through the driver's classes by name, so nothing
 * here names those classes at compile time. Each LOB setter returns a cleaner object on the Oracle
 * path and null otherwise, and releaseTmp accepts either. The close and rollback helpers ignore
 * null and swallow SQLException.
 */
package com.garvanix.common.jdbc.util;

import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class SqlTools  {

	/**
	 * Maps a boxed Boolean, Integer, Float, Double, Character or Byte to its primitive class so
	 * getMethod matches declarations with primitive parameters; e.g. Integer.valueOf(3) gives
	 * int.class. Long, Short and every other type keep their runtime class, and a null argument
	 * throws NullPointerException.
	 */
	private  static Class getType(Object obj)
	{
		if (obj instanceof Boolean)
		{
			return boolean.class;
		}
		else if (obj instanceof Integer)
		{
			return int.class;
		}
		else if (obj instanceof Float)
		{
			return float.class;
		}
		else if (obj instanceof Double)
		{
			return double.class;
		}
		else if (obj instanceof Character)
		{
			return char.class;
		}
		else if (obj instanceof Byte)
		{
			return byte.class;
		}
		else
		{
			return obj.getClass();
		}
	}
	
	/**
	 * 调用对象函数
	 * @param obj    对象
	 * @param method 函数名
	 * @param args   参数
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object callByName(Object obj,String method,Object[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// A null args array leaves cls null, which getMethod treats as an empty parameter list, so
		// null args selects a no-argument method.
		Class[] cls = null;
		
		if (args != null)
		{
			cls = new Class[args.length];
			
			for(int i = 0;i < cls.length;i++)
			{
				cls[i] = getType(args[i]);
			}
		}
		
		// getMethod finds only public methods, inherited ones included, whose parameter types
		// equal cls exactly; a method declared with an Object parameter is not found for a String
		// argument.
		Method m = obj.getClass().getMethod(method, cls);
		
		// Exceptions thrown by the called method arrive wrapped in InvocationTargetException,
		// which the LOB setters unwrap.
		return m.invoke(obj, args);
	}
	
	/**
	 * 调用类的静态函数
	 * @param tcs 类对象
	 * @param method 函数名
	 * @param args 调用参数
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object callStaticByName(Class tcs,String method,Object[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Class[] cls = null;
		
		if (args != null)
		{
			cls = new Class[args.length];
			
			for(int i = 0;i < cls.length;i++)
			{
				cls[i] = getType(args[i]);
			}
		}
	
		// Same lookup as callByName but on the given class; invoking with a null target works only
		// for a static method.
		Method m = tcs.getMethod(method, cls);
		
		return m.invoke(null, args);
	}
	
	/**
	 * 调用类的静态函数，需要指定参数参数类类型
	 * @param tcs 类对象
	 * @param method 函数名 
	 * @param args 参数值
	 * @param cls 参数类型
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object callStaticByName(Class tcs,String method,Object[] args,Class[] cls) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// Explicit types are needed when a value's runtime class differs from the declared
		// parameter, as in the LOB setters, where the connection's implementation class must match
		// Connection and an Integer must match int.
		Method m = tcs.getMethod(method, cls);
		return m.invoke(null, args);
	}
	
	/**
	 * 创建类实例
	 * @param tcs 类对象
	 * @param args 构造函数参数
	 * @return 类实例
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public static Object newInstanceByName(Class tcs,Object[] args) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		Class[] cls = null;
		
		if (args != null)
		{
			cls = new Class[args.length];
			
			for(int i = 0;i < cls.length;i++)
			{
				cls[i] = getType(args[i]);
			}
		}
		
		// getConstructor sees only public constructors; a null args array selects the no-argument
		// one.
		Constructor con = tcs.getConstructor(cls);
		
		return con.newInstance(args);
	}
	
	/***
	 * 得到静态变量的值
	 * @param tcs 类名
	 * @param field 变量名
	 * @return 变量值
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static Object getStaticFiled(Class tcs,String field) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException
	{
		// getField finds public fields, inherited ones included; get(null) reads the field as
		// static and throws NullPointerException for an instance field.
		Field f = tcs.getField(field);  
		return f.get(null);
	}
	
	/***
	 * 得到Blob字段的值
	 * @param rs
	 * @param i
	 * @param db_type
	 * @return
	 * @throws SQLException
	 */
	public static byte[] getBlob(ResultSet rs,int i,String db_type) throws SQLException
	{
		
		// 获取BLOB数据
		if (db_type.equals("postgresql") || db_type.equals("sqlserver"))
		{
			// PostgreSQL and SQL Server values are read straight as bytes; every other db_type
			// goes through the Blob interface. A null db_type throws NullPointerException.
			return rs.getBytes(i);
		}
		else
		{
			Blob b = rs.getBlob(i);
			// Blob positions start at 1, and the length is cast to int so the whole value comes
			// back in one array; a SQL NULL column gives null.
			return b == null ? null : b.getBytes(1, (int) b.length());
		}
	}
	
	/***
	 * 设置Blob字段的值
	 * @param pstmt
	 * @param i
	 * @param db_type
	 * @param bts
	 * @throws SQLException
	 */
	@SuppressWarnings("finally")
	public static Object setBlob(PreparedStatement pstmt,int i,String db_type,byte[] bts) throws SQLException
	{
		// Stays null except on the Oracle path, so the catch blocks release a temporary LOB only
		// if one was actually created.
		ObjectCleaner c = null;
	
		try 
		{
			if (db_type.equals("oracle"))
			{
				// Loading the class by name throws ClassNotFoundException when the driver is
				// absent, which the Throwable catch turns into SQLException.
				Class oclblobcls = Class.forName("oracle.sql.BLOB");
						
				Object[] args = new Object[3];
				// Arguments for createTemporary(Connection, boolean, int): the statement's own
				// connection, true, and the class's DURATION_SESSION constant.
				args[0] = pstmt.getConnection();
				args[1] = Boolean.TRUE;
				args[2] = getStaticFiled(oclblobcls, "DURATION_SESSION");
				
				Class[] cls = {Connection.class,boolean.class,int.class};
				
				Blob b = (Blob)callStaticByName(oclblobcls, "createTemporary", args, cls);
				// Wrapped right after the LOB exists, so a later failure in writing or binding
				// still reaches releaseTmp in the catch blocks.
				c = new ObjectCleaner(b,"freeTemporary");
						   
				// The stream is closed before binding so that all bytes are flushed into the LOB
				// first.
				OutputStream out = (OutputStream) callByName(b, "getBinaryOutputStream", null);
				out.write(bts);
				out.close();
					
				pstmt.setBlob(i, b);
			}
			else
			{
				pstmt.setBytes(i, bts);
			}
			
			// Returns the cleaner for Oracle and null for other databases.
			return c;
		} 
		catch (InvocationTargetException e) 
		{
			// Frees the temporary LOB before rethrowing; if releaseTmp itself throws, that
			// exception replaces the original one.
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			// An SQLException raised inside the invoked driver method is rethrown unchanged; any
			// other cause is wrapped.
			if (e.getTargetException() instanceof SQLException)
			{
				throw (SQLException) e.getTargetException();
			}
			else
			{
				throw new SQLException(e.getMessage(),e);
			}
		}
		catch (Throwable e) 
		{
			// Class lookup, reflection and I/O failures are released the same way and wrapped in
			// SQLException.
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			throw new SQLException(e.getMessage(),e);
		}
	}

	/***
	 * 设置Clob字段的值
	 * @param pstmt
	 * @param i
	 * @param db_type
	 * @param reader
	 * @return
	 */
	@SuppressWarnings("finally")
	public static Object setClob(PreparedStatement pstmt,int i,String db_type,Reader reader) throws SQLException
	{
		ObjectCleaner c = null;
		
		try 
		{
			// Oracle数据库
			if (db_type.equals("oracle"))
			{
				Class oclclobcls = Class.forName("oracle.sql.CLOB");
				
				Object[] args = new Object[3];
				args[0] = pstmt.getConnection();
				args[1] = Boolean.TRUE;
				args[2] = getStaticFiled(oclclobcls, "DURATION_SESSION");
				
				Class[] cls = {Connection.class,boolean.class,int.class};
				
				Clob b = (Clob)callStaticByName(oclclobcls,"createTemporary",args,cls);
				c = new ObjectCleaner(b,"freeTemporary");
				
				Writer out = (Writer)callByName(b,"getCharacterOutputStream",null);
				// Copies the reader in chunks of 100 * 1024 = 102400 chars and flushes after each
				// one; the loop ends when read returns -1 at end of input.
				char[] buf = new char[100 * 1024];
				int rc = 0;
					
				while((rc = reader.read(buf)) > 0)
				{
					out.write(buf,0,rc);
					out.flush();
				}
					
				out.close();
					
				pstmt.setClob(i, b);
			}
			// 其他数据库
			else
			{
				// Other databases read the whole reader into memory and bind it as one string; an
				// empty reader binds an empty string.
				char[] buf = new char[100 * 1024];
				StringBuffer bf = new StringBuffer();
				int rc = 0;
					
				while((rc = reader.read(buf)) > 0)
				{
					bf.append(buf, 0, rc);
				}
					
				pstmt.setString(i, new String(bf));
			}
			
			return c;
		}
		catch (InvocationTargetException e) 
		{
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			if (e.getTargetException() instanceof SQLException)
			{
				throw (SQLException) e.getTargetException();
			}
			else
			{
				throw new SQLException(e.getMessage(),e);
			}
		}
		catch (Throwable e) 
		{
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			throw new SQLException(e.getMessage(),e);
		}
	
	}
	
	/***
	 * 设置Clob字段的值
	 * @param pstmt
	 * @param i
	 * @param db_type
	 * @param cs
	 * @return
	 */
	@SuppressWarnings("finally")
	public static Object setClob(PreparedStatement pstmt,int i,String db_type,char[] cs) throws SQLException
	{
		ObjectCleaner c = null;
		
		try 
		{
			// Oracle数据库
			if (db_type.equals("oracle"))
			{
				Class oclclobcls = Class.forName("oracle.sql.CLOB");
				
				Object[] args = new Object[3];
				args[0] = pstmt.getConnection();
				args[1] = Boolean.TRUE;
				args[2] = getStaticFiled(oclclobcls, "DURATION_SESSION");
				
				Class[] cls = {Connection.class,boolean.class,int.class};
				
				Clob b = (Clob)callStaticByName(oclclobcls,"createTemporary",args,cls);
				c = new ObjectCleaner(b,"freeTemporary");
				
				Writer out = (Writer)callByName(b,"getCharacterOutputStream",null);
				out.write(cs);
				out.close();
					
				pstmt.setClob(i, b);
			}
			// 其他数据库
			else
			{
				// A null array throws NullPointerException inside the try, and it comes out as
				// SQLException.
				pstmt.setString(i, new String(cs));
			}
			
			return c;
		}
		catch (InvocationTargetException e) 
		{
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			if (e.getTargetException() instanceof SQLException)
			{
				throw (SQLException) e.getTargetException();
			}
			else
			{
				throw new SQLException(e.getMessage(),e);
			}
		}
		catch (Throwable e) 
		{
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			throw new SQLException(e.getMessage(),e);
		}
	
	}

	/***
	 * 设置Clob字段的值
	 * @param pstmt
	 * @param i
	 * @param db_type
	 * @param value
	 * @return
	 */
	@SuppressWarnings("finally")
	public static Object setClob(PreparedStatement pstmt,int i,String db_type,String value) throws SQLException
	{
		ObjectCleaner c = null;
		
		try 
		{
			// Oracle数据库
			if (db_type.equals("oracle"))
			{
				Class oclclobcls = Class.forName("oracle.sql.CLOB");
				
				Object[] args = new Object[3];
				args[0] = pstmt.getConnection();
				args[1] = Boolean.TRUE;
				args[2] = getStaticFiled(oclclobcls, "DURATION_SESSION");
				
				Class[] cls = {Connection.class,boolean.class,int.class};
				
				Clob b = (Clob)callStaticByName(oclclobcls,"createTemporary",args,cls);
				c = new ObjectCleaner(b,"freeTemporary");
				
				Writer out = (Writer)callByName(b,"getCharacterOutputStream",null);
				out.write(value);
				out.close();
					
				pstmt.setClob(i, b);
			}
			// 其他数据库
			else
			{
				pstmt.setString(i, value);
			}
			
			return c;
		}
		catch (InvocationTargetException e) 
		{
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			if (e.getTargetException() instanceof SQLException)
			{
				throw (SQLException) e.getTargetException();
			}
			else
			{
				throw new SQLException(e.getMessage(),e);
			}
		}
		catch (Throwable e) 
		{
			if (c != null)
			{
				releaseTmp(c);
				c = null;
			}
			
			throw new SQLException(e.getMessage(),e);
		}
	
	}
	
	/***
	 * 设置Clob字段的值
	 * @param pstmt
	 * @param i
	 * @param db_type
	 * @param value
	 */
	public static void setClobForUpdate(PreparedStatement pstmt,int i,String db_type,String value) throws SQLException
	{
		StringReader r = new StringReader(value);
		
		// The stream length is value.length() chars; a null value throws NullPointerException from
		// StringReader.
		pstmt.setCharacterStream(i, r, value.length());
	}

	/***
	 * 清理临时模块
	 * @param c
	 * @throws SQLException
	 */
	public static void releaseTmp(Object c) throws SQLException
	{
		// Accepts the objects returned by setBlob and setClob; null is a no-op. A cause wrapped by
		// clear is cast to SQLException and rethrown, and any other exception is wrapped.
		if (c != null)
		{
			try 
			{
				((ObjectCleaner)c).clear();
			} 
			catch (InvocationTargetException e) 
			{
				throw (SQLException)e.getTargetException();
			} 
			catch (Exception e) 
			{
				throw new SQLException(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * 关闭数据库连接
	 * @param conn
	 */
	public static void closeConnection(Connection conn)
	{
		// Failures while closing are ignored, so cleanup code can call this without its own try
		// block.
		if (conn != null)
		{
			try 
			{
				conn.close();
			} 
			catch (SQLException e) 
			{}	
		}
	}
	
	/**
	 * 数据库连接回滚
	 * @param conn
	 */
	public static void rollbackConnection(Connection conn)
	{
		if (conn != null)
		{
			try 
			{
				// A failed rollback is ignored, so the caller gets no sign that it did not happen.
				conn.rollback();
			} 
			catch (SQLException e){};
		}
	}
	
	/**
	 * 关闭SQL内容
	 * @param stmt
	 */
	public static void closeStatement(Statement stmt)
	{
		if (stmt != null)
		{
			try 
			{
				stmt.close();
			} 
			catch (SQLException e) {}
		}
	}

	
	/**
	 * hibernate使用的方言名称
	 */
	private static HashMap hibernate2DialectMapping = new HashMap();
	
}
