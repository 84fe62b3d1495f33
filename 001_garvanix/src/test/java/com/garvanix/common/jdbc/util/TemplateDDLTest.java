/*
 * Checks how TemplateDDL splits an SQL file into Sql items and how TemplateSqlTask.filtSql
 * rewrites a statement. parse writes the text to a temporary file and reads it back through
 * getLines, with ";" or "newline" as the line breaker. Lines starting with #, -- or a <! ... !>
 * block become items with a comment and no statement. A statement becomes one item without its
 * breaker. filtSql replaces #{KEY} from the Properties and fails when no properties are given. It
 * turns each CLOB or BLOB directive into NULL and adds a later update to the lobs list.
 */
package com.garvanix.common.jdbc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the SQL files of the template SQL tasks.
 */
public class TemplateDDLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<Sql> parse(String text, String lineBreaker) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// No template properties and UTF-8 text; the file name is resolved under the root given to
		// setConfigRoot, which carries a trailing slash.
		TemplateDDL ddl = new TemplateDDL(f.getName(), null, "UTF-8");
		ddl.setLineBreaker(lineBreaker);
		return ddl.setConfigRoot(f.getParent() + "/").getLines();
	}

	@Test
	public void commentsAndStatementsEndingAtSemicolon() throws Exception {
		List<Sql> sqls = parse("# hash\n-- dashes\n<! block\nover lines !>\ncreate table t1(\n id int,\n name varchar(20));\nselect id\nfrom t1;\n", ";");
		assertEquals("# hash", sqls.get(0).comment);
		assertEquals("-- dashes", sqls.get(1).comment);
		// The block comment's lines are joined with nothing between them, whereas the statements
		// below get one space where their lines met.
		assertEquals("<! blockover lines !>", sqls.get(2).comment);
		assertEquals("create table t1( id int, name varchar(20))", sqls.get(3).stmt);
		assertEquals("select id from t1", sqls.get(4).stmt);
		assertEquals(5, sqls.size());
	}

	@Test
	public void lastStatementWithoutSemicolon() throws Exception {
		// At the end of the file the pending text becomes a statement even without ";".
		assertEquals("select 2", parse("select 1;\nselect 2", ";").get(1).stmt);
	}

	@Test
	public void newlineModeWithBackslashContinuation() throws Exception {
		// In newline mode each line ends a statement, a trailing backslash joins the next line
		// with one space, and empty lines give no item.
		List<Sql> sqls = parse("insert into t1 values(1, 'a')\nupdate t1\\\nset name='b'\n\n", "newline");
		assertEquals("insert into t1 values(1, 'a')", sqls.get(0).stmt);
		assertEquals("update t1 set name='b'", sqls.get(1).stmt);
		assertEquals(2, sqls.size());
	}

	@Test
	public void missingFileGivesNoLinesButAnError() {
		TemplateDDL ddl = new TemplateDDL("nofile.sql", null, "UTF-8");
		try {
			ddl.setConfigRoot(tmp.getRoot() + "/").getLines();
			fail();
		} catch (TemplateSQLTaskException e) {
			// The error names the file that could not be read.
			assertTrue(e.getMessage(), e.getMessage().contains("nofile.sql"));
		}
	}

	@Test
	public void templateKeysAreReplaced() {
		Properties p = new Properties();
		p.setProperty("SCHEMA", "app");
		Sql s = new Sql("create table #{SCHEMA}.t1(id int)", null);
		List<Sql> lobs = new ArrayList<Sql>();
		// lobs stays empty because the statement has no LOB directive.
		TemplateSqlTask.filtSql(lobs, s, p);
		assertEquals("create table app.t1(id int)", s.stmt);
		assertTrue(lobs.isEmpty());
	}

	@Test
	public void templateKeyWithoutTemplateFails() {
		try {
			TemplateSqlTask.filtSql(new ArrayList<Sql>(), new Sql("select #{X}", null), null);
			fail();
		} catch (TemplateSQLTaskException e) {
			// The message names the key that had no value.
			assertTrue(e.getMessage(), e.getMessage().contains("#{X}"));
		}
	}

	@Test
	public void lobDirectivesBecomeNullAndLaterUpdates() {
		List<Sql> lobs = new ArrayList<Sql>();
		// Directive form: TYPE|table|column@where@file, with an optional :charset after the file.
		Sql s = new Sql("insert into doc values(1, #{CLOB|doc|body@id=1@data/a.txt:UTF-8}, #{BLOB|doc|img@id=1@data/a.png})", null);
		TemplateSqlTask.filtSql(lobs, s, null);
		assertEquals("insert into doc values(1, NULL, NULL)", s.stmt);
		// The update upper-cases table and column (body becomes BODY) and appends the file and
		// charset after the where text, separated by commas.
		assertEquals("UPDATE DOC SET BODY = ? WHERE id=1,file=data/a.txt,charset=UTF-8", lobs.get(0).stmt);
		assertEquals("UPDATE DOC SET IMG = ? WHERE id=1,file=data/a.png", lobs.get(1).stmt);
		// A TemplateDDL built without arguments has no template properties.
		assertNull(new TemplateDDL().getTemplatePropots());
	}

	@Test
	public void lobDirectiveKeepsQuotedValuesAndBackslashPaths() {
		List<Sql> lobs = new ArrayList<Sql>();
		// The Java literal holds one backslash, so the SQL text reads data\a.txt.
		Sql s = new Sql("insert into doc values('Ann', #{CLOB|doc|body@name='Ann'@data\\a.txt:UTF-8})", null);
		TemplateSqlTask.filtSql(lobs, s, null);
		assertEquals("insert into doc values('Ann', NULL)", s.stmt);
		// The LOB item's comment holds a SELECT ... FOR UPDATE on the same row, with the quoted
		// 'Ann' unchanged.
		assertEquals("SELECT BODY FROM DOC WHERE name='Ann' FOR UPDATE", lobs.get(0).comment);
	}
}
