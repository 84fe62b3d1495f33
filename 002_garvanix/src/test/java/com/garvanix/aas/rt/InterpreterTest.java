/*
 * Evaluates policy-rule expressions with Interpreter.evalObject against the context from ctx(),
 * where user is a User, res the resource class, copts the complex-operation map and env the
 * current time. Covers literals, property paths, the operators &, |, !, ~= and has, itemAt,
 * datetime literals and their formatting, and the inputs that raise type, property or parse
 * errors.
 */
package com.garvanix.aas.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.ejb.EntityPermission;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class InterpreterTest {

	/**
	 * A fixed bean whose getBoss returns null, so a path through it yields null.
	 */
	public static class User {
		public String getName() {
			return "bob";
		}

		public int getAge() {
			return 40;
		}

		public List<String> getTags() {
			return Arrays.asList("x", "y");
		}

		public User getBoss() {
			return null;
		}
	}

	/**
	 * Each eval builds a fresh context: a permission on the User class for "update.status",
	 * carrying the copts map, and a new User as the initial user.
	 */
	AASRuntimeContext ctx() {
		AASRuntimeContext ctx = new AASRuntimeContext();
		Map<String, Object> copts = new HashMap<String, Object>();
		copts.put("cpxOp", "close");
		copts.put("update.status-to", "closed");
		EntityPermission p = new EntityPermission(User.class, new String[] { "update.status" });
		p.setComplexOperationTargetMap(copts);
		ctx.fillEnv(null, p);
		ctx.fillInitUser(new User());
		return ctx;
	}

	Object eval(String expr) throws Exception {
		return Interpreter.evalObject(ctx(), expr);
	}

	@Test
	public void valuesAndPaths() throws Exception {
		assertEquals("a\tb", eval("\"a\\tb\""));
		// Integer literals evaluate to Long and decimals to Double.
		assertEquals(-42L, eval("-42"));
		assertEquals(1.5, eval("1.5"));
		assertNull(eval("null"));
		assertEquals("bob", eval("user.name"));
		assertNull(eval("user.boss.name"));
		assertEquals("close", eval("copts.cpxOp"));
		assertSame(User.class, eval("res"));
		assertEquals(Date.class, eval("env.time").getClass());
		Date d = (Date) eval("datetime '2020-01-02 03:04:05'");
		assertEquals("2020-01-02 03:04:05", JavaType2AASTypeUtil.getGeneralData(d).toString());
		// Milliseconds appear only when non-zero: adding 250 ms appends ".250".
		assertEquals("2020-01-02 03:04:05.250",
				JavaType2AASTypeUtil.getGeneralData(new Date(d.getTime() + 250)).toString());
	}

	@Test
	public void rules() throws Exception {
		assertEquals(true, eval("user.age >= 18 & user.name ~= \"b*\" & user.tags has \"x\""));
		assertEquals(true, eval("itemAt(copts, \"update.status-to\")=\"closed\" & copts.cpxOp != \"open\""));
		// Every operand is false: 40 > 39.5, so the negation fails; the age is not 41; and the
		// tags hold no "z".
		assertEquals(false, eval("!(user.age > 39.5) | user.age = 41 | user.tags has \"z\""));
		assertEquals(true, eval("datetime '2020-01-02' < env.time"));
		// bare names are properties of the resource
		AASRuntimeContext ctx = new AASRuntimeContext();
		ctx.fillPermission(new EntityPermission(new User(), new String[] { "view" }));
		assertEquals(true, Interpreter.evalObject(ctx, "name=\"bob\" & ops has \"view\""));
	}

	@Test
	public void errors() throws Exception {
		// Each expression mixes types: a number against a string, & on a number, has on a string,
		// and itemAt on a non-map.
		String[] typeErrors = { "user.age > \"x\"", "1 & true", "user.name has \"b\"", "itemAt(user, 1)" };
		for (String e : typeErrors) {
			try {
				eval(e);
				fail("evaluated " + e);
			} catch (DataTypeMatchException ex) {
				// expected
			}
		}
		for (String e : new String[] { "user.nosuch", "nobody.name" }) {
			try {
				eval(e);
				fail("evaluated " + e);
			} catch (NoSuchPropertityException ex) {
				// expected
			}
		}
		try {
			eval("user.age >\n (1");
			fail("parsed");
		} catch (PolicyRuleParseException ex) {
			assertEquals("expect ')' but meet end of rule in rule: user.age >\n (1 at line : 2 at column: 4",
					ex.getMessage());
		}
		try {
			// A list is not a single value and is rejected.
			JavaType2AASTypeUtil.getGeneralData(Arrays.asList(1));
			fail("a list is no single value");
		} catch (DataTypeMatchException ex) {
			// expected
		}
	}
}
