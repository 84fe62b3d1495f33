/*
 * Pairs one SQL statement with a comment; the parser sets only one.
 */
package com.garvanix.common.jdbc.util;

public class Sql
{
	public Sql(String stmt,String comment)
	{
		super();
		this.stmt=stmt;
		this.comment=comment;
	}
	public Sql(){}
	public String stmt;
	public String comment;
}
