/*
 * Checks the JPQL text and named parameters EntityQuery produces for Emp, and the filter-rule text
 * syntax that is parsed into and printed from EntityQuery trees. toEQL fills params with p0, p1,
 * ... in the order values appear and converts each value to the property's type. Relation paths
 * such as dept or skills become LEFT JOIN aliases in0, and each comparison is wrapped in
 * parentheses. Rule tests parse with filterRule2EntityQuery, print with entityQuery2FilterRule and
 * compare texts. Rejected rules and sort lists raise PolicyRuleParseException.
 */
package com.garvanix.common.ejb.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityInfoPool;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Skill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityQueryTest {
	static EntityInfo emp;
	/**
	 * An instance field, so each test starts with an empty map; TreeMap orders keys, making
	 * toString comparable as "{p0=..., p1=...}".
	 */
	TreeMap<String, Object> params = new TreeMap<String, Object>();

	@BeforeClass
	public static void pool() throws Exception {
		emp = new EntityInfoPool(Arrays.<Class> asList(Emp.class, Dept.class, Skill.class)).getEntityInfo(Emp.class);
	}

	/**
	 * Uses the shortest toEQL form, which selects whole entities with no sort or grouping, and
	 * records parameters into params.
	 */
	String eql(EntityQuery q) {
		return EntityQuery.toEQL(q, emp, params).toString();
	}

	@Test
	public void whereJoinsRelationsAndConvertsValues() {
		EntityQuery q = EntityQuery.createAndQuery(EntityQuery.createExactQuery("dept.name", "R&D"),
				EntityQuery.createGreaterQuery("age", "30"));
		// The dept.name path joins emp.dept as in0, and the string "30" for age is bound as an
		// Integer, as the next asserts show.
		assertEquals("SELECT emp FROM Emp emp LEFT JOIN emp.dept in0 WHERE (in0.name = :p0) AND (emp.age > :p1)", eql(q));
		assertEquals("{p0=R&D, p1=30}", params.toString());
		assertEquals(Integer.class, params.get("p1").getClass());
	}

	@Test
	public void groupByAndHavingComeBeforeOrderBy() throws Exception {
		List<SortFieldInfo> sort = EntityQuery.parseSortFieldInfoList("+dept.name,-age");
		// Arguments after params are the count flag (false), sort, select list, group list and
		// having filter. The expected text shows select paths getting aliases, count(id) becoming
		// count(emp.id), and clause order WHERE, GROUP BY, HAVING, ORDER BY.
		String q = EntityQuery.toEQL(EntityQuery.createLesserOrEqualQuery("age", 60), emp, params, false, sort,
				Arrays.asList("dept.name", "count(id)"), Arrays.asList("dept.name"),
				EntityQuery.createGreaterQuery("count(id)", 1L)).toString();
		assertEquals("SELECT in0.name,count(emp.id) FROM Emp emp LEFT JOIN emp.dept in0 WHERE emp.age <= :p0"
				+ " GROUP BY in0.name HAVING count(emp.id) > :p1 ORDER BY in0.name ASC,emp.age DESC", q);
	}

	@Test
	public void notAndCount() {
		// A true count flag turns the select into COUNT(emp.id); a like query wraps its value, so
		// "bo" is bound as "%bo%".
		String q = EntityQuery.toEQL(EntityQuery.createNotQuery(EntityQuery.createLikeQuery("name", "bo")), emp, params,
				true).toString();
		assertEquals("SELECT COUNT(emp.id) FROM Emp emp WHERE  NOT (emp.name LIKE :p0)", q);
		assertEquals("%bo%", params.get("p0"));
	}

	@Test
	public void ruleToJpql() throws Exception {
		// & becomes AND, | becomes OR and ! becomes NOT; the rule wildcard "*x*" is bound as
		// "%x%", and 18 lands in p1.
		EntityQuery q = EntityQuery.filterRule2EntityQuery("dept.name=\"R&D\" & (age>=18 | !name~=\"*x*\")");
		assertEquals("SELECT emp FROM Emp emp LEFT JOIN emp.dept in0 WHERE (in0.name = :p0) AND"
				+ " ((emp.age >= :p1) OR ( NOT (emp.name LIKE :p2)))", eql(q));
		assertEquals("{p0=R&D, p1=18, p2=%x%}", params.toString());
	}

	@Test
	public void ruleTextRoundTrip() throws Exception {
		// NOT(name starts with "Bo" AND hired <= epoch) OR skills.name equals "java". Printed, the
		// prefix match shows as "Bo*", the date as a datetime literal and the match on the skills
		// collection as "has".
		EntityQuery q = EntityQuery.createOrQuery(EntityQuery.createNotQuery(EntityQuery.createAndQuery(
				EntityQuery.createPrefixLikeQuery("name", "Bo"), EntityQuery.createLesserOrEqualQuery("hired", new Date(0)))),
				EntityQuery.createExactQuery("skills.name", "java"));
		String rule = EntityQuery.entityQuery2FilterRule(q, emp);
		// Formatted in the default time zone at second precision; the epoch has no milliseconds,
		// so parsing it back gives exactly new Date(0).
		String hired = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0));
		assertEquals("(!(name~=\"Bo*\"&hired<=datetime '" + hired + "'))|skills.name has \"java\"", rule);
		EntityQuery back = EntityQuery.filterRule2EntityQuery(rule);
		// Printing the parsed rule again must give the same text, so parse and print stay inverse
		// for these operators.
		assertEquals(rule, EntityQuery.entityQuery2FilterRule(back, emp));
		// "has" on skills turns into a join on emp.skills and a plain = on in0.name.
		assertEquals("SELECT emp FROM Emp emp LEFT JOIN emp.skills in0 WHERE ( NOT ((emp.name LIKE :p0) AND"
				+ " (emp.hired <= :p1))) OR (in0.name = :p2)", eql(back));
		assertEquals(new Date(0), params.get("p1"));
	}

	@Test
	public void prefixedRule() throws Exception {
		// The "u." prefix is stripped from paths when parsing and put back when printing with the
		// same prefix; a negation keeps its parentheses while the single comparison u.age<65 gets
		// none.
		EntityQuery q = EntityQuery.filterRule2EntityQuery("!(u.name~=\"Bo*\") & u.age<65", "u.");
		assertEquals("SELECT emp FROM Emp emp WHERE ( NOT (emp.name LIKE :p0)) AND (emp.age < :p1)", eql(q));
		assertEquals("(!(u.name~=\"Bo*\"))&u.age<65", EntityQuery.entityQuery2FilterRule(q, emp, "u."));
	}

	@Test
	public void identifierValueIsTheCurrentUsersProperty() throws Exception {
		// Sets the current user to an Emp named bob aged 40; the finally block logs out so later
		// tests see no user.
		CrudStack.login("bob", new Emp("e9", "bob", 40, null));
		try {
			// A bare identifier on the right such as user.name is kept as "#{user.name}" and
			// resolved to the logged-in user's property when toEQL binds it, giving bob and 40.
			EntityQuery q = EntityQuery.filterRule2EntityQuery("name=user.name & age<user.age");
			assertEquals("#{user.name}", q.getLeft().getValue());
			assertEquals("SELECT emp FROM Emp emp WHERE (emp.name = :p0) AND (emp.age < :p1)", eql(q));
			assertEquals("{p0=bob, p1=40}", params.toString());
		} finally {
			CrudStack.login(null, null);
		}
	}

	@Test
	public void ruleErrors() {
		// Each text must be rejected: empty, missing or unterminated values, an extra parenthesis,
		// spaced !=, a value on the left, unknown functions, a bad datetime, single quotes, a
		// stray # and a malformed number.
		String[] bad = { "", "name=", "name=\"x", "name=\"x\")", "name != \"x\"", "\"x\"=name", "name=itemAt(a,1)",
				"age>foo(1)", "hired<datetime 'yesterday'", "name='x'", "name=\"x\" # 1", "age>1.2.3" };
		for (String r : bad) {
			try {
				EntityQuery.filterRule2EntityQuery(r);
				fail("accepted: " + r);
			} catch (PolicyRuleParseException e) {
				// expected
			}
		}
		try {
			// Every sort entry needs a leading + or -; the message quotes the offending character
			// and the whole text.
			EntityQuery.parseSortFieldInfoList("name");
			fail("sort field without + or -");
		} catch (PolicyRuleParseException e) {
			assertEquals("expect '+' or '-', but meet n, in 'name'", e.getMessage());
		}
	}
}
